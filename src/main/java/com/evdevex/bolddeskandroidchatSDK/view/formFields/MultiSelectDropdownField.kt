/*
 * Wraps MultiSelectDropdownField, merging selection and validation into one callback and negating
 * the validity and disabled flags before passing them on.
 */
package com.evdevex.bolddeskandroidchatSDK.view.formFields

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Divider
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evdevex.bolddeskandroidchatSDK.R
import com.evdevex.bolddeskandroidchatSDK.models.DropdownItemModel
import com.evdevex.bolddeskandroidchatSDK.ui.CustomIcons
import com.evdevex.bolddeskandroidchatSDK.ui.theme.ColorTheme
import com.evdevex.bolddeskandroidchatSDK.view.widgets.CommonWidgets


@Composable
fun MultiSelectDropdownWidget(placeholder: String, selectedItems: List<DropdownItemModel>, onSelected: (List<DropdownItemModel>) -> Unit, fetchItems: suspend (String) -> List<DropdownItemModel>, onValidate: ((List<DropdownItemModel>) -> Boolean)? = null, isValid: Boolean = true, errorMessage: String? = null, isDisabled: Boolean = false, modifier: Modifier = Modifier) {
    // Forwards the new selection and then runs the optional validator on it
    val selectionChanged = remember(onSelected, onValidate) {
        { selection: List<DropdownItemModel> ->
            onSelected(selection)
            onValidate?.invoke(selection)
            // The validator's Boolean result is dropped, so the lambda returns Unit.
            Unit
        }
    }
    // With the defaults isValid true and isDisabled false, the field receives false and true.
    MultiSelectDropdownField(placeholder, selectedItems, selectionChanged, fetchItems, !isValid, errorMessage, !isDisabled, modifier)
}

/*
 * Renders a form field for picking several dropdown items through a bottom sheet, and shows the
 * committed picks as a comma-joined summary. Opening the field copies the caller's selection into
 * a staging list and makes the sheet visible, which triggers one unfiltered fetch. Typing a query
 * then filters that fetched list locally and does not call fetchItems again. Toggles in the sheet
 * change only the staging list, so the caller learns of a change only through onSelectionChange,
 * on OK or on the inline clear icon.
 */
/**
 * selectedItems belongs to the caller and is never changed here, so the summary updates only after
 * the caller passes back the list it got from onSelectionChange.
 */
@Composable
fun MultiSelectDropdownField(
    placeholder: String,
    selectedItems: List<DropdownItemModel>,
    onSelectionChange: (List<DropdownItemModel>) -> Unit,
    fetchItems: suspend (String) -> List<DropdownItemModel>,
    isError: Boolean = false,
    errorMessage: String? = null,
    enabled: Boolean = true,
    modifier: Modifier = Modifier,
) {
    // Sheet / panel state
    var showSheet by remember { mutableStateOf(false) }

    // Staging copy to avoid committing until OK
    var tempSelection by remember { mutableStateOf(selectedItems) }
    // Search query state
    var searchQuery by remember { mutableStateOf("") }

    // Items state
    var allItems by remember { mutableStateOf<List<DropdownItemModel>>(emptyList()) }
    // items is the filtered view of allItems that the sheet displays, while allItems holds the
    // single fetch result for the current opening.
    var items by remember { mutableStateOf<List<DropdownItemModel>>(emptyList()) }

    // Loading / error states
    var isLoading by remember { mutableStateOf(false) }
    // Holds a fixed message that the sheet shows in place of the list, and it is reset to null at
    // each opening.
    var loadError by remember { mutableStateOf<String?>(null) }

    // Fetch all items when sheet opens
    LaunchedEffect(showSheet) {
        // The effect is keyed on showSheet, so it runs on close as well as open, but only opening
        // fetches. If the sheet closes during a fetch, the key change cancels that coroutine.
        if (showSheet) {
            isLoading = true
            loadError = null

            // An empty query asks fetchItems for everything. On failure both lists are emptied, so
            // a list from an earlier opening never shows beside the error.
            try {
                // Fetch all items once when the sheet opens
                allItems = fetchItems("")
                items = allItems
            } catch (e: Exception) {
                loadError = "Failed to load options"
                allItems = emptyList()
                items = emptyList()
            } finally {
                // Clears the spinner whether the fetch succeeded or failed.
                isLoading = false
            }
        }
    }

    // Filter whenever query or allItems or sheet state changes
    LaunchedEffect(searchQuery, allItems, showSheet) {
        // This effect also reruns when allItems arrives, so a query typed while loading is applied
        // to the fetched result.
        if (showSheet) {
            items = if (searchQuery.isBlank()) {
                allItems
            } else {
                // The match is a case-insensitive substring test, so the query "Net" becomes "net"
                // and matches a displayName of "Network".
                val q = searchQuery.lowercase()
                allItems.filter { it.displayName.lowercase().contains(q) }
            }
        }
    }

    // Commit on OK
    fun commitSelection() {
        // Sends the staged list out before hiding the sheet, and the selection shown changes once
        // the caller recomposes with it.
        onSelectionChange(tempSelection)
        showSheet = false
        searchQuery = ""
    }

    // Close without committing
    fun cancelSheet() {
        // Leaves tempSelection stale, but that does no harm because the next opening re-seeds it
        // from selectedItems.
        showSheet = false
    }

    // Compose summary label for collapsed state
    val summary = if (selectedItems.isEmpty()) placeholder else selectedItems.joinToString(", ") { it.displayName }

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Collapsed container
        val interactionSource = remember { MutableInteractionSource() }
        // With indication set to null, taps show no ripple. When the field is disabled, taps are
        // ignored and the background switches to the disabled colour.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(40.dp)
                .border(1.dp, if (isError) ColorTheme.textErrorPrimary else ColorTheme.borderPrimary, RoundedCornerShape(8.dp))
                .clip(RoundedCornerShape(8.dp))
                .clickable(
                    interactionSource = interactionSource,
                    indication = null,
                    enabled = enabled,
                    onClick = {
                        // initialize staging copy with current selection
                        tempSelection = selectedItems
                        showSheet = true
                    }
                )
                .background(if (enabled) ColorTheme.bgPrimary else ColorTheme.fgDisabled)
        ) {
            Row(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // summary/chip text
                Text(
                    text = summary,
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.bodyMedium.copy(
                        color = if (selectedItems.isEmpty()) ColorTheme.textPlaceholder else ColorTheme.textPrimary
                    ),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )

                // The clear icon appears only when there is a selection to clear and the field is
                // enabled.
                if (enabled && selectedItems.isNotEmpty()) {
                    Spacer(Modifier.width(8.dp))

                    // clear selected items
                    CommonWidgets.CustomIcon(
                        CustomIcons.CLOSE,
                        modifier = Modifier.clickable {
                            // Unlike toggles in the sheet, clearing commits at once, and it also
                            // empties the staging list.
                            tempSelection = emptyList()
                            onSelectionChange(emptyList())
                        },
                        size = 18,
                        tint = ColorTheme.fgQuarterary
                    )
                }

                Spacer(Modifier.width(8.dp))

                CommonWidgets.CustomIcon(
                    CustomIcons.CHEVRON_DOWN,
                    size = 20,
                    tint = ColorTheme.fgQuarterary
                )
            }
        }

        // Bottom sheet
        val sheetTitle = if (placeholder.isEmpty()) stringResource(id = R.string.select) else placeholder
        // The arguments are positional, so their order must match the sheet's parameters. The
        // toggle uses DropdownItemModel equality: with the staged list [A], tapping A gives [] and
        // tapping B gives [A, B].
        MultiSelectionBottomSheet(
            sheetTitle,
            items,
            tempSelection,
            { item -> tempSelection = if (item in tempSelection) tempSelection - item else tempSelection + item },
            { commitSelection() },
            { cancelSheet() },
            { tempSelection = emptyList() },
            showSheet,
            {
                // On dismiss, the handler hides the sheet and wipes the query, both lists and the
                // error, so the next opening starts fresh and refetches.
                cancelSheet()
                searchQuery = ""
                allItems = emptyList()
                items = emptyList()
                loadError = null
            },
            { item, _ -> SelectionItemLabel(item.displayName) },
            searchQuery,
            { value -> searchQuery = value },
            isLoading,
            loadError
        )

        // The message appears only when isError is set and the text is non-empty, whereas the red
        // border needs isError alone.
        if (isError && !errorMessage.isNullOrEmpty()) {
            Text(
                text = errorMessage,
                modifier = Modifier.padding(top = 4.dp),
                style = MaterialTheme.typography.bodySmall.copy(color = ColorTheme.textErrorPrimary)
            )
        }
    }
}

/*
 * Shows a generic multi-select bottom sheet and a drag-handle header row for bottom sheets. The
 * caller owns the selection list and all callbacks; the sheet turns that list into a per-item
 * membership check and hands everything to SelectionBottomSheet with a save button enabled. The
 * header row draws a small rounded bar between flexible spacers and a close icon at the end.
 */
@Composable
fun <T> MultiSelectionBottomSheet(
    title: String,
    items: List<T>,
    selectedItems: List<T>,
    onItemToggle: (T) -> Unit,
    onSave: () -> Unit,
    onCancel: () -> Unit,
    onReset: () -> Unit,
    show: Boolean,
    onDismiss: () -> Unit,
    renderItem: @Composable (item: T, selected: Boolean) -> Unit,
    searchQuery: String,
    onSearchQueryChange: (String) -> Unit,
    isLoading: Boolean,
    errorText: String? = null
) {
    // Keyed on selectedItems, so the predicate is rebuilt only when the caller passes a list that
    // differs from the last one. contains compares with equals, so T needs value equality. With
    // [a, b] selected, the check gives true for a and false for c.
    val isItemSelected = remember(selectedItems) { { item: T -> selectedItems.contains(item) } }
    // This composable keeps no state of its own: toggles go back through onItemToggle, and the
    // sheet shows a new selection only after the caller recomposes it with an updated
    // selectedItems.
    SelectionBottomSheet(
        title = title,
        show = show,
        onDismiss = onDismiss,
        onReset = onReset,
        searchQuery = searchQuery,
        onSearchQueryChange = onSearchQueryChange,
        items = items,
        isLoading = isLoading,
        errorText = errorText,
        isItemSelected = isItemSelected, // Tells whether a given item is selected
        onItemClick = onItemToggle,
        renderItem = renderItem,
        onSave = onSave,
        onCancel = onCancel,
        multiSelect = true
    )
}

@Composable
fun BottomSheetDragHandle(
    onClose: () -> Unit,
    modifier: Modifier = Modifier
) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 14.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Two equal weighted spacers split the free width, so the bar sits midway between the row
        // start and the close button, pushed right by its 20dp start padding.
        Spacer(modifier = Modifier.weight(1f))
        Box(
            modifier = Modifier
                .padding(start = 20.dp)
                .width(30.dp)
                .height(4.dp)
                .background(
                    color = ColorTheme.fgSenary,
                    shape = RoundedCornerShape(50)
                )
        )
        Spacer(modifier = Modifier.weight(1f))
        // The 24dp size shrinks the button to the icon's size, keeping the header row short.
        IconButton(
            onClick = onClose,
            modifier = Modifier.size(24.dp)
        ) {
            Icon(
                imageVector = Icons.Default.Close,
                contentDescription = "Close",
                tint = ColorTheme.fgSenary
            )
        }
    }
}

/*
 * Shows a modal bottom sheet that lists caller-supplied items of any type, with a search box, a
 * loading, error or empty state, and either single- or multi-select behaviour. The sheet holds no
 * selection or item state of its own: the caller supplies the items and answers isItemSelected,
 * and each tap, search keystroke, reset or save is passed back through the callbacks. In
 * single-select mode a tap both selects and saves, while multi-select mode adds a Reset and OK
 * footer. CustomSearchField is the search box inside the sheet; it keeps its own text and forwards
 * each change.
 */
// Selection Bottom Sheet with dynamic list item
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun <T> SelectionBottomSheet(
    show: Boolean,
    onDismiss: () -> Unit,
    title: String,
    onReset: () -> Unit,
    searchQuery: String,
    onSearchQueryChange: (String) -> Unit,
    items: List<T>,
    isLoading: Boolean,
    errorText: String? = null,
    isItemSelected: (T) -> Boolean,
    onItemClick: (T) -> Unit,
    renderItem: @Composable (T, Boolean) -> Unit,
    onSave: () -> Unit,
    onCancel: () -> Unit,
    multiSelect: Boolean
) {
    // When show is false nothing is composed, so the sheet state below is dropped and a fresh one
    // is created each time the sheet opens again.
    if (show) {
        // Skipping the partially expanded state makes the sheet open straight to full height
        // rather than stopping halfway.
        val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
        // A swipe down or a tap outside only calls onDismiss; the sheet stays on screen until the
        // caller sets show to false.
        ModalBottomSheet(
            onDismissRequest = onDismiss,
            modifier = Modifier
                .statusBarsPadding(),
            sheetState = sheetState,
            shape = RoundedCornerShape(14.dp),
            containerColor = ColorTheme.bgPrimary,
            dragHandle = {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(48.dp)
                        .padding(top = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Center
                ) {
                    // Replaces the default drag handle with a 45 by 5 dp rounded bar centred in a
                    // 48 dp tall row.
                    Box(
                        modifier = Modifier
                            .size(width = 45.dp, height = 5.dp)
                            .background(
                                ColorTheme.textTertiary,
                                shape = RoundedCornerShape(10.dp)
                            )
                    )
                }
            }
        ) {
            // The height is capped at screenHeightDp(), so a long list scrolls inside the sheet
            // instead of growing past that limit.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .fillMaxHeight()
                    .background(ColorTheme.bgPrimary)
                    .padding(horizontal = 16.dp)
                    .heightIn(max = screenHeightDp())
            ) {
                // Header inside list
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 10.dp)
                ) {
                    Text(
                        text = title,
                        style = MaterialTheme.typography.titleSmall,
                        fontWeight = FontWeight.Bold,
                        color = ColorTheme.textPrimary
                    )
                    Spacer(modifier = Modifier.height(3.dp))
                    // The subtitle depends on multiSelect, and it matches how a tap behaves below.
                    Text(
                        text = if (multiSelect) stringResource(R.string.select_from_below_multiple) else stringResource(
                            R.string.select_one_from_below
                        ),
                        style = MaterialTheme.typography.bodyMedium,
                        color = ColorTheme.textTertiary,
                        lineHeight = 16.sp,
                    )
                }
                Divider(color = ColorTheme.borderSecondary)

                // Every keystroke goes to onSearchQueryChange, and the caller is expected to
                // filter and pass back the items list.
                CustomSearchField(
                    onSearch = onSearchQueryChange
                )

                // The branches are checked in order, so loading wins over an error and an error
                // wins over an empty list; for example, isLoading true with a non-null errorText
                // still shows only the spinner.
                when {
                    isLoading -> {
                        // weight(1f) lets each state box take the space left between the search
                        // field and the footer, which keeps the footer at the bottom whatever the
                        // content height.
                        Box(
                            Modifier
                                .fillMaxWidth()
                                .weight(1f), contentAlignment = Alignment.Center
                        ) { CircularProgressIndicator() }
                    }

                    errorText != null -> {
                        Box(
                            Modifier
                                .fillMaxWidth()
                                .weight(1f), contentAlignment = Alignment.Center
                        ) {
                            ErrorState(onRetry = { }, message = errorText)
                        }
                    }

                    // This branch is reached only when the caller is neither loading nor reporting
                    // an error, so an empty result here means a search or load that returned
                    // nothing.
                    items.isEmpty() -> {
                        Box(
                            Modifier
                                .fillMaxWidth()
                                .weight(1f), contentAlignment = Alignment.Center
                        ) {
                            Text(
                                stringResource(R.string.no_data),
                                color = ColorTheme.textPrimary
                            )
                        }
                    }

                    else -> {
                        // Items are laid out in a scrolling Column rather than a lazy list, so
                        // every item is composed at once, and long lists cost more on each
                        // recomposition.
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .weight(1f)
                                .verticalScroll(rememberScrollState())
                        ) {
                            items.forEach { item ->
                                val selected = isItemSelected(item)
                                Column(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .clickable {
                                            // onItemClick runs before onSave, so in single-select
                                            // mode the caller's selection is already updated when
                                            // the save reads it.
                                            onItemClick(item)
                                            // In single-select mode a tap also saves right away,
                                            // which is why that mode has no OK button.
                                            if (!multiSelect) onSave()
                                        }
                                ) {
                                    Row(
                                        modifier = Modifier
                                            .fillMaxWidth()
                                            .padding(vertical = 2.dp),
                                        verticalAlignment = Alignment.CenterVertically,
                                    ) {
                                        // The row applies no selection styling of its own;
                                        // renderItem gets the selected flag and must draw any
                                        // check mark or highlight.
                                        renderItem(item, selected)
                                    }
                                    Divider(color = ColorTheme.borderSecondary)
                                }
                            }
                            Spacer(Modifier.height(2.dp))
                        }
                    }
                }

                // The footer appears only in multi-select mode, where taps only toggle items and
                // the choice must be confirmed.
                if (multiSelect) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(ColorTheme.bgPrimary)
                            .padding(horizontal = 16.dp)
                            .heightIn(max = screenHeightDp() * 0.8f),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.SpaceBetween
                    ) {
                        // Reset only calls onReset, so clearing the selection is up to the caller,
                        // and the sheet stays open.
                        TextButton(
                            onClick = onReset,
                            enabled = true,
                            colors = ButtonDefaults.textButtonColors(contentColor = ColorTheme.actionColorPrimaryBg),
                            contentPadding = PaddingValues(0.dp),
                            modifier = Modifier.heightIn(48.dp)
                        ) { Text(stringResource(R.string.reset)) }
                        Spacer(Modifier.width(6.dp))

                        // OK calls onSave, the same callback that a single-select tap triggers.
                        ActionButton(
                            text = stringResource(R.string.ok_action),
                            onClick = onSave,
                            enabled = true,
                            color = ColorTheme.actionColorPrimaryBg,
                            modifier = Modifier.heightIn(48.dp)
                        )
                        Spacer(Modifier.width(6.dp))
                    }
                }
            }
        }
    }
}

// Search field that keeps its own text state and reports every change
@Composable
fun OutlinedCustomSearchField(
    placeholder: String = stringResource(R.string.search),
    onSearch: (String) -> Unit = {}
) {
    // The text lives only while this field is composed, so closing and reopening the sheet starts
    // it empty again, and the caller is not told of this reset.
    var textState by remember { mutableStateOf(TextFieldValue("")) }
    // The same interaction source is handed to the text field so that its focus state can be
    // observed here.
    val interactionSource = remember { MutableInteractionSource() }
    // Focus drives the search icon tint below, which uses the primary action colour while focused
    // and the border colour otherwise.
    val isFocused by interactionSource.collectIsFocusedAsState()

    // onValueChange stores the full TextFieldValue, which keeps the cursor and selection, and then
    // reports only the plain text to onSearch.
    OutlinedTextField(
        value = textState,
        onValueChange = {
            textState = it
            onSearch(it.text)
        },
        modifier = Modifier
            .height(50.dp)
            .fillMaxWidth(),
        textStyle = MaterialTheme.typography.bodyLarge,
        placeholder = { Text(text = placeholder) },
        trailingIcon = {
            Icon(
                imageVector = Icons.Rounded.Search,
                contentDescription = null,
                tint = if (isFocused) ColorTheme.actionColorPrimaryBg else ColorTheme.borderPrimary
            )
        },
        singleLine = true,
        interactionSource = interactionSource,
        shape = RoundedCornerShape(8.dp),
        colors = OutlinedTextFieldDefaults.colors(
            focusedContainerColor = ColorTheme.bgPrimary,
            unfocusedContainerColor = ColorTheme.bgPrimary,
            focusedBorderColor = ColorTheme.actionColorPrimaryBg,
            unfocusedBorderColor = ColorTheme.borderPrimary
        ),
    )
}

/*
 * Private helpers for a multi-select dropdown field that keep no state of their own and only read
 * or write Compose MutableState holders passed in by the caller. The getter and setter pairs wrap
 * the sheet-visibility flag, the temporary selection, the search query, both item lists, the
 * loading flag and the load error. Opening the sheet seeds the temporary selection from the
 * committed one, toggles then edit only that temporary list, and a reset clears it and reports an
 * empty selection to the caller.
 */
// Forwards the new selection and then runs the optional validation on it.
private fun handleWidgetSelection(
    onSelected: (List<DropdownItemModel>) -> Unit,
    onValidate: ((List<DropdownItemModel>) -> Boolean)?,
    selection: List<DropdownItemModel>
) {
    // onSelected always runs first, so a validation returning false does not undo the selection;
    // its Boolean result is not used here.
    onSelected(selection)
    onValidate?.invoke(selection)
    return
}

private fun getShowSheet(showSheetState: MutableState<Boolean>): Boolean {
    // Reading value during composition subscribes that composable, so a later setShowSheet
    // recomposes it.
    return showSheetState.value
}

private fun setShowSheet(showSheetState: MutableState<Boolean>, value: Boolean) {
    showSheetState.value = value
    return
}

private fun getTempSelection(tempSelectionState: MutableState<List<DropdownItemModel>>): List<DropdownItemModel> {
    return tempSelectionState.value
}

private fun setTempSelection(tempSelectionState: MutableState<List<DropdownItemModel>>, value: List<DropdownItemModel>) {
    tempSelectionState.value = value
    return
}

private fun getSearchQuery(searchQueryState: MutableState<String>): String {
    return searchQueryState.value
}

private fun setSearchQuery(searchQueryState: MutableState<String>, value: String) {
    searchQueryState.value = value
    return
}

private fun getAllItems(allItemsState: MutableState<List<DropdownItemModel>>): List<DropdownItemModel> {
    return allItemsState.value
}

private fun setAllItems(allItemsState: MutableState<List<DropdownItemModel>>, value: List<DropdownItemModel>) {
    allItemsState.value = value
    return
}

private fun getItems(itemsState: MutableState<List<DropdownItemModel>>): List<DropdownItemModel> {
    return itemsState.value
}

private fun setItems(itemsState: MutableState<List<DropdownItemModel>>, value: List<DropdownItemModel>) {
    itemsState.value = value
    return
}

private fun getIsLoading(isLoadingState: MutableState<Boolean>): Boolean {
    return isLoadingState.value
}

private fun setIsLoading(isLoadingState: MutableState<Boolean>, value: Boolean) {
    isLoadingState.value = value
    return
}

private fun getLoadError(loadErrorState: MutableState<String>): String {
    return loadErrorState.value
}

private fun setLoadError(loadErrorState: MutableState<String>, value: String) {
    loadErrorState.value = value
    return
}

private fun selectedItemLabel(item: DropdownItemModel): CharSequence {
    return item.displayName
}

// Copies the current selection into the temporary one and opens the sheet.
private fun openSelectionSheet(
    selectedItems: List<DropdownItemModel>,
    tempSelectionState: MutableState<List<DropdownItemModel>>,
    showSheetState: MutableState<Boolean>
) {
    // The temporary list is seeded before the sheet is shown, so the sheet opens on the committed
    // selection and not on leftovers from an earlier session.
    setTempSelection(tempSelectionState, selectedItems)
    setShowSheet(showSheetState, true)
    return
}

private fun resetSelection(
    onSelectionChange: (List<DropdownItemModel>) -> Unit,
    tempSelectionState: MutableState<List<DropdownItemModel>>
) {
    // Clearing the temporary list and notifying the caller together keeps the sheet and the
    // committed selection both empty.
    setTempSelection(tempSelectionState, emptyList())
    onSelectionChange(emptyList())
    return
}

// Removes the item (matched by id) if it is already selected, otherwise appends it.
private fun toggleTempSelection(
    tempSelectionState: MutableState<List<DropdownItemModel>>,
    item: DropdownItemModel
) {
    val list = getTempSelection(tempSelectionState)
    var updated: List<DropdownItemModel>
    // Example: with temp [A(id 1), B(id 2)], toggling id 2 gives [A] and toggling id 3 gives [A,
    // B, C]; any instance with a matching id counts as selected.
    if (list.any{ it.id == item.id }) {
        val current = getTempSelection(tempSelectionState)
        updated = current.filter{ it.id != item.id }
    } else {
        updated = getTempSelection(tempSelectionState) + item
    }
    // A new list is assigned rather than mutated in place, so the state write is observed and
    // triggers recomposition.
    setTempSelection(tempSelectionState, updated)
    return
}

private fun updateSearchQuery(
    searchQueryState: MutableState<String>,
    query: String
) {
    setSearchQuery(searchQueryState, query)
    return
}

@Composable
private fun SelectionBottomSheetDragHandle(
    onDismiss: () -> Unit
) {
    BottomSheetDragHandle(onDismiss)
    return
}

/*
 * Builds the body of a selection bottom sheet: a title row, a search field, exactly one of four
 * states (spinner, error text, "No results" or the item list), and, in multi-select mode only, a
 * reset link plus apply and cancel buttons. Items are untyped, and the caller decides how each is
 * drawn, whether it counts as selected and what a click does, so the sheet holds no selection
 * state of its own. Search text goes through onSearchQueryChanged to the caller. The sheet then
 * shows whatever items, loading flag and error it is given on the next composition.
 */
// Content of the selection bottom sheet: the title row with the reset action,
// the search field, the loading, error, empty or list state, and the apply and
// cancel buttons.
@Composable
private fun ColumnScope.SelectionBottomSheetContent(
    titleText: String,
    items: List<Any>,
    onSearchQueryChange: (String) -> Unit,
    errorText: String?,
    isLoading: Boolean,
    isMultiSelect: Boolean,
    isItemSelected: (Any) -> Boolean,
    onItemClick: (Any) -> Unit,
    onReset: () -> Unit,
    onDone: () -> Unit,
    onCancel: () -> Unit,
    renderItem: @Composable (item: Any, isSelected: Boolean) -> Unit
) {
    // The sheet is capped at 80% of the available height. The middle section uses weight(1f), so
    // it gets only the space left after the title, search field and buttons, and the buttons stay
    // on screen however long the list is.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .fillMaxHeight(0.8f)
            .padding(16.dp)
    ) {
        // Title & Reset
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 2.dp),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            // Giving the title weight(1f) with one line and an ellipsis means a long title shrinks
            // and never pushes the reset link off the row.
            Text(
                modifier = Modifier.weight(1f),
                text = titleText,
                style = MaterialTheme.typography.displayLarge.copy(
                    color = ColorTheme.textPrimary
                ),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            // Single-select mode shows no reset link and no bottom buttons here.
            // selectionItems still receives onDone and onReset, so confirming a single
            // choice is left to it.
            if (isMultiSelect) {
                Text(
                    modifier = Modifier.padding(start = 16.dp, top = 6.dp, end = 4.dp)
                        .clickable { onReset() },
                    text = stringResource(R.string.reset),
                    style = MaterialTheme.typography.bodyMedium.copy(
                        color = ColorTheme.actionColorPrimaryBg,
                        fontWeight = FontWeight.W600
                    )
                )
            }
        }

        Spacer(Modifier.height(16.dp))

        // Search
        CustomSearchField(
            onSearch = { query -> onSearchQueryChanged(onSearchQueryChange, query) }
        )

        Spacer(Modifier.height(16.dp))

        // Loading state
        if (isLoading) {
            // Loading is checked before the error, and the error before emptiness. So isLoading
            // true with errorText "Failed" shows only the spinner, and items passed in while
            // loading are not shown.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f),
                contentAlignment = Alignment.Center
            ) {
                CircularProgressIndicator(
                    color = ColorTheme.fgWhite.copy(0.8f),
                    strokeWidth = 3.dp,
                    trackColor = ColorTheme.actionColorPrimaryBg.copy(alpha = 0.3f)
                )
            }
        } else if (!errorText.isNullOrEmpty()) {
            // An error that is null or "" falls through to the empty and list checks. The
            // isNullOrEmpty check also lets errorText be passed to Text as a non-null String.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = errorText,
                    modifier = Modifier.padding(16.dp),
                    color = ColorTheme.textErrorPrimary
                )
            }
        } else if (items.isEmpty()) {
            // This branch is reached only when the sheet is not loading and has no error. Its
            // label is a literal, unlike the reset, apply and cancel labels, which come from
            // string resources.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = "No results",
                    modifier = Modifier.padding(16.dp)
                )
            }
        }
        else {
            // List
            LazyColumn(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f),
                contentPadding = PaddingValues(bottom = 8.dp)
            ) {
                // selectionItems runs on the LazyColumn's list scope and gets the same
                // callbacks, so clicks inside the list change state only through the caller.
                this.selectionItems(
                    items = items,
                    isItemSelected = isItemSelected,
                    onItemClick = onItemClick,
                    multiSelect = isMultiSelect,
                    onSave = onDone,
                    onReset = onReset,
                    renderItem = renderItem
                )
            }
        }

        Spacer(Modifier.height(16.dp))

        // Bottom buttons
        if (isMultiSelect) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start
            ) {
                // Both buttons are disabled while isLoading is true. Apply forwards to onDone and
                // Cancel to onCancel; neither one clears the selection, which only onReset does.
                CommonWidgets.AppButton(
                    text = stringResource(id = R.string.apply),
                    onClick = onDone,
                    enabled = !isLoading
                )
                Spacer(Modifier.width(16.dp))
                CommonWidgets.AppButton(
                    text = stringResource(id = R.string.cancel),
                    isLinkButton = true,
                    onClick = onCancel,
                    enabled = !isLoading
                )
            }
        }
    }
}

/**
 * The query is forwarded unchanged, with no trimming or filtering, so an empty string reaches the
 * caller too.
 */
private fun onSearchQueryChanged(
    onSearchQueryChange: (String) -> Unit,
    query: String
) {
    onSearchQueryChange(query)
}

/*
 * Builds the parts of a selection UI in Jetpack Compose: a lazy-list extension that emits one
 * clickable row per item, a composable that passes its arguments on to SelectionBottomSheet, and a
 * rounded search text field. The rows get selection state and click handling from caller lambdas,
 * so the selection itself is held outside these functions and is read again through isItemSelected
 * whenever a row recomposes. In single-select mode a row click calls onItemClick, then onSave,
 * then onReset, in that order. In multi-select mode a click only calls onItemClick. The search
 * field keeps its own text and focus state and reports every edit to onSearch.
 */
/**
 * Items are typed as Any, so renderItem and the selection lambdas must agree on the concrete item
 * type; the row only adds a checkbox or a highlight around whatever renderItem draws.
 */
private fun LazyListScope.selectionItems(
    items: List<Any>,
    isItemSelected: (Any) -> Boolean,
    onItemClick: (Any) -> Unit,
    multiSelect: Boolean,
    onSave: () -> Unit,
    onReset: () -> Unit,
    renderItem: @Composable (Any, Boolean) -> Unit
) {
    // Emits one slot per index, so an empty list emits no rows; without explicit keys the slots
    // are identified by position, not by item.
    items(items.size) { idx ->
        val item = items[idx]
        // Read once per row composition and passed to both the checkbox and renderItem, so the two
        // always show the same selection value.
        val selected = isItemSelected(item)
        // In single-select mode a click commits the choice and resets the sheet
        val onRowClick = remember(onItemClick, item, multiSelect, onSave, onReset) {
            {
                onItemClick(item)
                if (!multiSelect) {
                    onSave()
                    onReset()
                }
            }
        }
        // The rounded highlight appears only for a selected row in single-select mode;
        // multi-select rows show their selection through the checkbox instead.
        Row(
            Modifier
                .fillMaxWidth()
                .clickable(onClick = onRowClick)
                .then(
                    if (!multiSelect && selected) Modifier.background(
                        ColorTheme.actionColorPrimaryBg,
                        RoundedCornerShape(4.dp)
                    ) else Modifier
                ),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            if (multiSelect) {
                // Ignores the new checked value and only calls onItemClick, so the checkbox
                // changes only when the caller flips the item's state; in multi-select, tapping
                // the checkbox and tapping the row do the same thing.
                val onCheckedChange = remember(onItemClick, item) { { _: Boolean -> onItemClick(item) } }
                Checkbox(
                    checked = selected,
                    onCheckedChange = onCheckedChange,
                    colors = CheckboxDefaults.colors(
                        checkedColor = ColorTheme.actionColorPrimaryBg,
                        uncheckedColor = ColorTheme.borderPrimary,
                        checkmarkColor = ColorTheme.bgPrimary
                    )
                )
                Spacer(Modifier.width(4.dp))
            }
            renderItem(item, selected)
        }
    }
}


/**
 * Maps savedError onto the sheet's errorText parameter and passes every other argument through
 * under the same name, adding no state or logic of its own.
 */
@JvmName("selectionBottomSheetRecomposable")
@Composable
private fun selectionBottomSheetRecomposable(
    show: Boolean,
    onDismiss: () -> Unit,
    title: String,
    onReset: () -> Unit,
    searchQuery: String,
    onSearchQueryChange: (String) -> Unit,
    items: List<Any>,
    isLoading: Boolean,
    savedError: String,
    isItemSelected: (Any) -> Boolean,
    onItemClick: (Any) -> Unit,
    renderItem: @Composable (Any, Boolean) -> Unit,
    onSave: () -> Unit,
    onCancel: () -> Unit,
    multiSelect: Boolean
) {
    SelectionBottomSheet(
        show = show,
        onDismiss = onDismiss,
        title = title,
        onReset = onReset,
        searchQuery = searchQuery,
        onSearchQueryChange = onSearchQueryChange,
        items = items,
        isLoading = isLoading,
        errorText = savedError,
        isItemSelected = isItemSelected,
        onItemClick = onItemClick,
        renderItem = renderItem,
        onSave = onSave,
        onCancel = onCancel,
        multiSelect = multiSelect
    )
}

/**
 * A search handler that discards the query it receives.
 */
private fun onEmptySearchChanged(query: String) {}

private fun searchFieldValue(textState: MutableState<TextFieldValue>): TextFieldValue = textState.value
private fun setSearchFieldValue(textState: MutableState<TextFieldValue>, value: TextFieldValue) {
    textState.value = value
}
private fun isSearchFocused(isFocused: State<Boolean>): Boolean = isFocused.value
/**
 * Stores the whole TextFieldValue, including cursor and selection, before reporting only its text,
 * so the field redraws with the edit and the caller receives a plain String.
 */
private fun onSearchFieldChanged(
    onSearch: (String) -> Unit,
    textState: MutableState<TextFieldValue>,
    newValue: TextFieldValue
) {
    setSearchFieldValue(textState, newValue)
    onSearch(newValue.text)
}

/**
 * Holds its contents as a TextFieldValue, so the cursor position survives recomposition; callers
 * receive the text only through onSearch and cannot set it from outside.
 */
@Composable
fun CustomSearchField(
    modifier: Modifier = Modifier,
    onSearch: (String) -> Unit
) {
    // The text, focus requester and focus flag are kept across recompositions but start over if
    // the field leaves composition.
    val textState = remember { mutableStateOf(TextFieldValue("")) }
    val focusRequester = remember { FocusRequester() }
    val isFocused = remember { mutableStateOf(false) }

    // A tap requests focus through focusRequester, which works because the same requester is
    // attached to this text field below.
    val fieldModifier = Modifier
        .fillMaxWidth()
        .heightIn(min = 56.dp)
        .clickable { focusRequester.requestFocus() }
        .semantics { contentDescription = "search field" }

    // The caller's modifier comes first, so its settings wrap the internal full width, 56dp
    // minimum height, tap-to-focus and semantics; matching container colors and transparent
    // indicators leave only the 32dp pill shape visible.
    OutlinedTextField(
        value = searchFieldValue(textState),
        onValueChange = { onSearchFieldChanged(onSearch, textState, it) },
        leadingIcon = {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                Image(painterResource(id = R.drawable.searchfield), contentDescription = "Search icon")
                Spacer(modifier = Modifier.width(8.dp))
            }
        },
        trailingIcon = if (searchFieldValue(textState).text.isNotEmpty()) {
            {
                // Shown only while the text is non-empty; tapping it sets the stored value to an
                // empty TextFieldValue, which removes the icon on the next recomposition.
                Icon(
                    Icons.Default.Close,
                    contentDescription = "Clear Icon",
                    modifier = Modifier.clickable { onSearchFieldChanged(onSearch, textState, TextFieldValue("")) })
            }
        } else null,
        placeholder = { Text("Search", color = ColorTheme.textPlaceholder) },
        modifier = modifier
            .then(fieldModifier.focusRequester(focusRequester))
            .onFocusChanged { isFocused.value = it.isFocused }
            .fillMaxWidth(),
        shape = RoundedCornerShape(32.dp),
        colors = TextFieldDefaults.colors(
            unfocusedContainerColor = ColorTheme.bgTertiary,
            focusedContainerColor = ColorTheme.bgTertiary,
            focusedIndicatorColor = Color.Transparent,
            unfocusedIndicatorColor = Color.Transparent,
            focusedTextColor = ColorTheme.textPrimary,
            unfocusedTextColor = ColorTheme.textPrimary
        )
    )
}

/*
 * Two private composables draw parts of a search field: a placeholder label in the tertiary text
 * colour, and a row holding a vertical bar, an icon and spacing. The row reads the caller's focus
 * State while composing, so changes to that State restyle the bar on recomposition.
 */
// Placeholder text and leading content row of the custom search field.
@Composable
private fun CustomSearchFieldPlaceholder(placeholder: String) {
    Text(
        text = placeholder,
        style = MaterialTheme.typography.bodyLarge.copy(
            color = ColorTheme.textTertiary
        )
    )
}

// Divider bar that thickens and changes colour on focus, followed by the search icon.
@Composable
private fun CustomSearchFieldContent(isFocused: State<Boolean>) {
    // fillMaxHeight lets the bar stretch to whatever height the parent gives this row.
    Row(
        modifier = Modifier.fillMaxHeight(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Width and colour both come from isFocused.value: focused gives a 2dp bar in
        // actionColorPrimaryBg, unfocused a 1dp bar in borderPrimary.
        Box(
            modifier = Modifier
                .width(if (isFocused.value) 2.dp else 1.dp)
                .fillMaxHeight(1f)
                .background(
                    color = if (isFocused.value)
                        ColorTheme.actionColorPrimaryBg else ColorTheme.borderPrimary
                )
        )

        Spacer(modifier = Modifier.width(12.dp))

        // The glyph is drawn at size 20 inside a 24dp box shifted down by 2dp of top padding.
        CommonWidgets.CustomIcon(
            CustomIcons.SEARCH,
            modifier = Modifier.size(24.dp).padding(top = 2.dp),
            size = 20,
            tint = ColorTheme.fgSecondary
        )

        // The trailing 8dp keeps the icon off the row's end edge.
        Spacer(modifier = Modifier.width(8.dp))
    }
}

// One option row of a selection sheet: the option's label.
@Composable
fun SelectionItemLabel(label: String) {
    Text(
        text = label,
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 12.dp),
        style = MaterialTheme.typography.bodyMedium.copy(color = ColorTheme.textPrimary)
    )
}

// The sheet's state when options failed to load: the message; a tap on it retries.
@Composable
fun ErrorState(onRetry: () -> Unit, message: String) {
    Text(
        text = message,
        modifier = Modifier
            .clickable { onRetry() }
            .padding(16.dp),
        style = MaterialTheme.typography.bodyMedium.copy(color = ColorTheme.textErrorPrimary)
    )
}

// A filled button in the given colour, with a readable text colour derived from it.
@Composable
fun ActionButton(text: String, onClick: () -> Unit, enabled: Boolean, color: Color, modifier: Modifier = Modifier) {
    Button(
        onClick = onClick,
        modifier = modifier,
        enabled = enabled,
        shape = RoundedCornerShape(8.dp),
        colors = ButtonDefaults.buttonColors(containerColor = color, contentColor = ColorTheme.getCommonAutoTextColor(color))
    ) { Text(text) }
}

// Height of the screen in dp.
@Composable
fun screenHeightDp(): Dp = LocalConfiguration.current.screenHeightDp.dp
