/*
 * Shows a modal bottom sheet that lists caller-supplied items of any type, with a search box, a
 * loading, error or empty state, and either single- or multi-select behaviour. The sheet holds no
 * selection or item state of its own: the caller supplies the items and answers isItemSelected,
 * and each tap, search keystroke, reset or save is passed back through the callbacks. In
 * single-select mode a tap both selects and saves, while multi-select mode adds a Reset and OK
 * footer. CustomSearchField is the search box inside the sheet; it keeps its own text and forwards
 * each change.
 */
package com.evdevex.bolddeskandroidchatSDK.view.formFields

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Divider
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evdevex.bolddeskandroidchatSDK.R
import com.evdevex.bolddeskandroidchatSDK.ui.theme.ColorTheme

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
                                ColorTheme.mutedText,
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
                    .background(ColorTheme.bgSurface)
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
                        color = ColorTheme.mutedText,
                        lineHeight = 16.sp,
                    )
                }
                Divider(color = ColorTheme.borderSubtle)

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
                            androidx.compose.material.Text(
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
                                    Divider(color = ColorTheme.borderSubtle)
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
                            .background(ColorTheme.bgSurface)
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
                            colors = ButtonDefaults.textButtonColors(contentColor = ColorTheme.secondaryAccent),
                            contentPadding = PaddingValues(0.dp),
                            modifier = Modifier.heightIn(48.dp)
                        ) { Text(stringResource(R.string.reset)) }
                        Spacer(Modifier.width(6.dp))

                        // OK calls onSave, the same callback that a single-select tap triggers.
                        ActionButton(
                            text = stringResource(R.string.ok_action),
                            onClick = onSave,
                            enabled = true,
                            color = ColorTheme.secondaryAccent,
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
fun CustomSearchField(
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
