/*
 * Renders a form field for picking several dropdown items through a bottom sheet, and shows the
 * committed picks as a comma-joined summary. Opening the field copies the caller's selection into
 * a staging list and makes the sheet visible, which triggers one unfiltered fetch. Typing a query
 * then filters that fetched list locally and does not call fetchItems again. Toggles in the sheet
 * change only the staging list, so the caller learns of a change only through onSelectionChange,
 * on OK or on the inline clear icon.
 */
package com.evdevex.bolddeskandroidchatSDK.view.formFields

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.evdevex.bolddeskandroidchatSDK.R
import com.evdevex.bolddeskandroidchatSDK.models.DropdownItemModel
import com.evdevex.bolddeskandroidchatSDK.ui.theme.ColorTheme
import com.evdevex.bolddeskandroidchatSDK.view.widgets.CommonWidgets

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
                        "\ue801",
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
                    "\ue814",
                    size = 20,
                    tint = ColorTheme.fgQuarterary
                )
            }
        }

        // Bottom sheet
        val sheetPlaceholder = if (placeholder.isEmpty()) stringResource(id = R.string.select) else placeholder
        // The arguments are positional, so their order must match the sheet's parameters. The
        // toggle uses DropdownItemModel equality: with the staged list [A], tapping A gives [] and
        // tapping B gives [A, B].
        MultiSelectionBottomSheet(
            sheetPlaceholder,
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
            { _, _ -> },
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
