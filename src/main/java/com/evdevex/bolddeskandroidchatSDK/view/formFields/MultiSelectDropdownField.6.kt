/*
 * Builds the body of a selection bottom sheet: a title row, a search field, exactly one of four
 * states (spinner, error text, "No results" or the item list), and, in multi-select mode only, a
 * reset link plus apply and cancel buttons. Items are untyped, and the caller decides how each is
 * drawn, whether it counts as selected and what a click does, so the sheet holds no selection
 * state of its own. Search text goes through onSearchQueryChanged to the caller. The sheet then
 * shows whatever items, loading flag and error it is given on the next composition.
 */
package com.evdevex.bolddeskandroidchatSDK.view.formFields

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.evdevex.bolddeskandroidchatSDK.R
import com.evdevex.bolddeskandroidchatSDK.ui.theme.ColorTheme
import com.evdevex.bolddeskandroidchatSDK.view.widgets.CommonWidgets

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
            // selectionListContent still receives onDone and onReset, so confirming a single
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
                // selectionListContent runs on the LazyColumn's list scope and gets the same
                // callbacks, so clicks inside the list change state only through the caller.
                this.selectionListContent(
                    items = items,
                    isItemSelected = isItemSelected,
                    onItemClick = onItemClick,
                    isMultiSelect = isMultiSelect,
                    onDone = onDone,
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
                    isEnable = !isLoading
                )
                Spacer(Modifier.width(16.dp))
                CommonWidgets.AppButton(
                    text = stringResource(id = R.string.cancel),
                    isLinkButton = true,
                    onClick = onCancel,
                    isEnable = !isLoading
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
