/*
 * Shows a generic multi-select bottom sheet and a drag-handle header row for bottom sheets. The
 * caller owns the selection list and all callbacks; the sheet turns that list into a per-item
 * membership check and hands everything to SelectionBottomSheet with a save button enabled. The
 * header row draws a small rounded bar between flexible spacers and a close icon at the end.
 */
package com.evdevex.bolddeskandroidchatSDK.view.formFields

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.evdevex.bolddeskandroidchatSDK.ui.theme.ColorTheme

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
    val isAnySelected = remember(selectedItems) { { item: T -> selectedItems.contains(item) } }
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
        isAnySelected = isAnySelected, // Tells whether a given item is selected
        onItemToggle = onItemToggle,
        renderItem = renderItem,
        onSave = onSave,
        onCancel = onCancel,
        hasSaveButton = true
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
