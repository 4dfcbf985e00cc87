/*
 * Renders a single-choice dropdown field that opens a bottom sheet, loads options through the
 * caller's suspend fetchItems, and reports the chosen item through onSelected. Choices made inside
 * the sheet are staged in tempSelected and handed to onSelected only when the sheet's onSave action
 * runs, so cancelling leaves the caller's value unchanged. Opening the sheet triggers one fetch
 * with an empty query, and typing then filters that cached list locally instead of calling
 * fetchItems again. The border and error text follow isValid, while isDisabled blocks opening and
 * hides the clear icon.
 */
package com.evdevex.bolddeskandroidchatSDK.view.formFields

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.evdevex.bolddeskandroidchatSDK.models.DropdownItemModel
import com.evdevex.bolddeskandroidchatSDK.ui.CustomIcons
import com.evdevex.bolddeskandroidchatSDK.ui.theme.ColorTheme
import com.evdevex.bolddeskandroidchatSDK.view.widgets.CommonWidgets

/**
 * The committed value is always read from selectedItem on each recomposition, while all sheet
 * state lives in remember slots local to this call site.
 */
@Composable
fun SingleDropdownField(
    placeholder: String,
    selectedItem: DropdownItemModel?,
    onSelected: (DropdownItemModel?) -> Unit,
    fetchItems: suspend (searchQuery: String) -> List<DropdownItemModel>,
    isValid: Boolean,
    errorMessage: String?,
    isDisabled: Boolean = false,
    modifier: Modifier = Modifier,
) {
    var showSheet by remember { mutableStateOf(false) }
    // Draft selection for the sheet, seeded from selectedItem once and re-synced on every open, so
    // a draft left by a cancelled session is discarded.
    var tempSelected by remember { mutableStateOf(selectedItem) }

    var searchQuery by remember { mutableStateOf("") }
    // allItems holds the full fetched list and items holds the filtered view shown in the sheet.
    // Both are emptied when the sheet is dismissed.
    var allItems by remember { mutableStateOf<List<DropdownItemModel>>(emptyList()) }
    var items by remember { mutableStateOf<List<DropdownItemModel>>(emptyList()) }
    var isLoading by remember { mutableStateOf(false) }
    var loadError by remember { mutableStateOf<String?>(null) }

    // Keyed on showSheet, so this runs on every open and close. Closing cancels an in-flight
    // fetch, and each open fetches again with an empty query.
    LaunchedEffect(showSheet) {
        if (showSheet) {
            isLoading = true
            loadError = null
            try {
                val result = fetchItems("")
                allItems = result
                items = result
            } catch (e: Exception) {
                // Any exception from fetchItems becomes this fixed message plus empty lists. The
                // finally block clears isLoading after both success and failure.
                loadError = "Failed to load options"
                allItems = emptyList()
                items = emptyList()
            } finally {
                isLoading = false
            }
        }
    }

    // Filter items when search query changes
    LaunchedEffect(searchQuery, showSheet, allItems) {
        // allItems is also a key, so this reruns when the fetch completes. Matching is a
        // case-insensitive substring test: the query "CA" keeps "Canada" and "Jamaica".
        if (showSheet) {
            // A blank query such as "  " shows every item unfiltered.
            items = if (searchQuery.isBlank()) {
                allItems
            } else {
                allItems.filter {
                    it.displayName.lowercase().contains(searchQuery.lowercase())
                }
            }
        }
    }

    val interaction = remember { MutableInteractionSource() }

    Column(modifier = modifier) {
        // Dropdown container
        Box(
            Modifier
                .fillMaxWidth()
                .height(40.dp)
                .border(
                    1.dp,
                    if (!isValid) ColorTheme.textErrorPrimary else ColorTheme.borderPrimary,
                    RoundedCornerShape(8.dp)
                )
                .clip(RoundedCornerShape(8.dp))
                .clickable(
                    indication = null,
                    interactionSource = interaction,
                    enabled = !isDisabled
                ) {
                    // Resets the draft to the committed value before showing the sheet, so it
                    // opens with the current selection marked.
                    tempSelected = selectedItem
                    showSheet = true
                }
                .background(if (isDisabled) ColorTheme.fgDisabled else ColorTheme.bgPrimary)
        ) {
            Row(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // When nothing is selected, both the text and its colour fall back to the
                // placeholder styling.
                val displayText = selectedItem?.displayName ?: placeholder
                Text(
                    text = displayText,
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.bodyMedium.copy(
                        color = if (selectedItem == null) ColorTheme.textPlaceholder else ColorTheme.textPrimary
                    ),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
                // Clears the committed value directly through onSelected(null) without opening the
                // sheet. It is shown only when the field is enabled and a value exists.
                if (!isDisabled && selectedItem != null) {
                    Spacer(modifier = Modifier.width(8.dp))
                    CommonWidgets.CustomIcon(
                        CustomIcons.CLOSE,
                        modifier = Modifier
                            .clickable { onSelected(null) },
                        18,
                        ColorTheme.fgQuarterary
                    )
                }
                Spacer(modifier = Modifier.width(8.dp))
                CommonWidgets.CustomIcon(
                    CustomIcons.CHEVRON_DOWN,
                    size = 20,
                    tint = ColorTheme.fgQuarterary
                )
            }
        }

        // The sheet is always composed and toggled through show. isItemSelected compares rows to
        // tempSelected with ==, so DropdownItemModel equality decides which row appears chosen.
        // onReset only nulls the draft, and onSave then commits it, possibly as null.
        SelectionBottomSheet(
            show = showSheet,
            onDismiss = {
                showSheet = false
                searchQuery = ""
                allItems = emptyList()
                items = emptyList()
                loadError = null
            },
            title = placeholder.ifEmpty { "Select" },
            onReset = { tempSelected = null },
            searchQuery = searchQuery,
            onSearchQueryChange = { searchQuery = it },
            items = items,
            isLoading = isLoading,
            errorText = loadError,
            isItemSelected = { it == tempSelected },
            onItemClick = { tempSelected = it },
            renderItem = { item, _ -> SelectionItemLabel(item.displayName) },
            multiSelect = false,
            onSave = {
                onSelected(tempSelected)
                showSheet = false
                searchQuery = ""
            },
            onCancel = { showSheet = false }
        )

        // Error message
        if (!isValid) {
            // The error text needs both isValid false and a non-empty message, while the red
            // border depends on isValid alone.
            if (!errorMessage.isNullOrEmpty()) {
                Text(
                    text = errorMessage,
                    modifier = Modifier.padding(top = 4.dp),
                    style = MaterialTheme.typography.bodySmall.copy(color = ColorTheme.textErrorPrimary)
                )
            }
        }
    }
}
