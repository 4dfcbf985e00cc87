/*
 * Builds the parts of a selection UI in Jetpack Compose: a lazy-list extension that emits one
 * clickable row per item, a composable that passes its arguments on to SelectionBottomSheet, and a
 * rounded search text field. The rows get selection state and click handling from caller lambdas,
 * so the selection itself is held outside these functions and is read again through isItemSelected
 * whenever a row recomposes. In single-select mode a row click calls onItemClick, then onSave,
 * then onReset, in that order. In multi-select mode a click only calls onItemClick. The search
 * field keeps its own text and focus state and reports every edit to onSearch.
 */
package com.evdevex.bolddeskandroidchatSDK.view.formFields

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import com.evdevex.bolddeskandroidchatSDK.R
import com.evdevex.bolddeskandroidchatSDK.ui.theme.ColorTheme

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
        val clickLambda = remember(onItemClick, item, multiSelect, onSave, onReset) {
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
                .clickable(onClick = clickLambda)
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
                val checkboxLambda = remember(onItemClick, item) { { _: Boolean -> onItemClick(item) } }
                Checkbox(
                    checked = selected,
                    onCheckedChange = checkboxLambda,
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
 * Passes the query unchanged to the given callback.
 */
private fun onSearchQueryChanged(onSearchQueryChange: (String) -> Unit, it: String) {
    onSearchQueryChange(it)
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
private fun onEmptySearchChanged(it: String) {}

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
    it: TextFieldValue
) {
    setSearchFieldValue(textState, it)
    onSearch(it.text)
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
    val fr = remember { FocusRequester() }
    val isFocused = remember { mutableStateOf(false) }

    // A tap requests focus through fr, which works because focusRequester(fr) is attached to this
    // same text field below.
    val fieldModifier = Modifier
        .fillMaxWidth()
        .heightIn(min = 56.dp)
        .clickable { fr.requestFocus() }
        .semantics { contentDescription = "search field" }

    // The caller's modifier comes first, so its settings wrap the internal full width, 56dp
    // minimum height, tap-to-focus and semantics; matching container colors and transparent
    // indicators leave only the 32dp pill shape visible.
    OutlinedTextField(
        value = searchFieldValue(textState),
        onValueChange = { it -> onSearchFieldChanged(onSearch, textState, it) },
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
                    modifier = Modifier.clickable { setSearchFieldValue(textState, TextFieldValue("")) })
            }
        } else null,
        placeholder = { Text("Search", color = ColorTheme.textForegroundSecondary6) },
        modifier = modifier
            .then(fieldModifier.focusRequester(fr))
            .onFocusChanged { isFocused.value = it.isFocused }
            .fillMaxWidth(),
        shape = RoundedCornerShape(32.dp),
        colors = TextFieldDefaults.colors(
            unfocusedContainerColor = ColorTheme.borderInputPlaceholder,
            focusedContainerColor = ColorTheme.borderInputPlaceholder,
            focusedIndicatorColor = Color.Transparent,
            unfocusedIndicatorColor = Color.Transparent,
            focusedTextColor = ColorTheme.textForeground,
            unfocusedTextColor = ColorTheme.textForeground
        )
    )
}
