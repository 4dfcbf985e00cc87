/*
 * Private helpers for a multi-select dropdown field that keep no state of their own and only read
 * or write Compose MutableState holders passed in by the caller. The getter and setter pairs wrap
 * the sheet-visibility flag, the temporary selection, the search query, both item lists, the
 * loading flag and the load error. Opening the sheet seeds the temporary selection from the
 * committed one, toggles then edit only that temporary list, and a reset clears it and reports an
 * empty selection to the caller.
 */
package com.evdevex.bolddeskandroidchatSDK.view.formFields

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.evdevex.bolddeskandroidchatSDK.models.DropdownItemModel

// Forwards the new selection and then runs the optional validation on it.
private fun handleWidgetSelection(
    onSelected: (List<DropdownItemModel>) -> Unit,
    onValidate: ((List<DropdownItemModel>) -> Boolean)?,
    it: List<DropdownItemModel>
) {
    // onSelected always runs first, so a validation returning false does not undo the selection;
    // its Boolean result is not used here.
    onSelected(it)
    onValidate?.invoke(it)
    return
}

private fun getShowSheet(showSheetDelegate: MutableState<Boolean>): Boolean {
    // Reading value during composition subscribes that composable, so a later setShowSheet
    // recomposes it.
    return showSheetDelegate.value
}

private fun setShowSheet(showSheetDelegate: MutableState<Boolean>, value: Boolean) {
    showSheetDelegate.value = value
    return
}

private fun getTempSelection(tempSelectionDelegate: MutableState<List<DropdownItemModel>>): List<DropdownItemModel> {
    return tempSelectionDelegate.value
}

private fun setTempSelection(tempSelectionDelegate: MutableState<List<DropdownItemModel>>, value: List<DropdownItemModel>) {
    tempSelectionDelegate.value = value
    return
}

private fun getSearchQuery(searchQueryDelegate: MutableState<String>): String {
    return searchQueryDelegate.value
}

private fun setSearchQuery(searchQueryDelegate: MutableState<String>, value: String) {
    searchQueryDelegate.value = value
    return
}

private fun getAllItems(allItemsDelegate: MutableState<List<DropdownItemModel>>): List<DropdownItemModel> {
    return allItemsDelegate.value
}

private fun setAllItems(allItemsDelegate: MutableState<List<DropdownItemModel>>, value: List<DropdownItemModel>) {
    allItemsDelegate.value = value
    return
}

private fun getItems(itemsDelegate: MutableState<List<DropdownItemModel>>): List<DropdownItemModel> {
    return itemsDelegate.value
}

private fun setItems(itemsDelegate: MutableState<List<DropdownItemModel>>, value: List<DropdownItemModel>) {
    itemsDelegate.value = value
    return
}

private fun getIsLoading(isLoadingDelegate: MutableState<Boolean>): Boolean {
    return isLoadingDelegate.value
}

private fun setIsLoading(isLoadingDelegate: MutableState<Boolean>, value: Boolean) {
    isLoadingDelegate.value = value
    return
}

private fun getLoadError(loadErrorDelegate: MutableState<String>): String {
    return loadErrorDelegate.value
}

private fun setLoadError(loadErrorDelegate: MutableState<String>, value: String) {
    loadErrorDelegate.value = value
    return
}

private fun selectedItemLabel(it: DropdownItemModel): CharSequence {
    return it.displayName
}

// Copies the current selection into the temporary one and opens the sheet.
private fun openSelectionSheet(
    selectedItems: List<DropdownItemModel>,
    tempSelectionDelegate: MutableState<List<DropdownItemModel>>,
    showSheetDelegate: MutableState<Boolean>
) {
    // The temporary list is seeded before the sheet is shown, so the sheet opens on the committed
    // selection and not on leftovers from an earlier session.
    setTempSelection(tempSelectionDelegate, selectedItems)
    setShowSheet(showSheetDelegate, true)
    return
}

private fun resetSelection(
    onSelectionChange: (List<DropdownItemModel>) -> Unit,
    tempSelectionDelegate: MutableState<List<DropdownItemModel>>
) {
    // Clearing the temporary list and notifying the caller together keeps the sheet and the
    // committed selection both empty.
    setTempSelection(tempSelectionDelegate, emptyList())
    onSelectionChange(emptyList())
    return
}

// Removes the item (matched by id) if it is already selected, otherwise appends it.
private fun toggleTempSelection(
    tempSelectionDelegate: MutableState<List<DropdownItemModel>>,
    item: DropdownItemModel
) {
    val list = getTempSelection(tempSelectionDelegate)
    var updated: List<DropdownItemModel>
    // Example: with temp [A(id 1), B(id 2)], toggling id 2 gives [A] and toggling id 3 gives [A,
    // B, C]; any instance with a matching id counts as selected.
    if (list.any{ it.id == item.id }) {
        val current = getTempSelection(tempSelectionDelegate)
        updated = current.filter{ it.id != item.id }
    } else {
        val plus = getTempSelection(tempSelectionDelegate) + item
        updated = plus
    }
    // A new list is assigned rather than mutated in place, so the state write is observed and
    // triggers recomposition.
    setTempSelection(tempSelectionDelegate, updated)
    return
}

private fun updateSearchQuery(
    searchQueryDelegate: MutableState<String>,
    it: String
) {
    setSearchQuery(searchQueryDelegate, it)
    return
}

@Composable
private fun SelectionBottomSheetDragHandle(
    onDismiss: () -> Unit
) {
    BottomSheetDragHandle(onDismiss)
    return
}
