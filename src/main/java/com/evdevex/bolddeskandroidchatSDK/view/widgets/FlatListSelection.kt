/*
 * Renders a chat workflow picker card that lists a form's options as a single- or multi-select
 * list, with a collapsible overflow, inline validation and a Skip/Submit footer. FlatListSelection
 * keeps the selection, the expand flag and the validation result in remembered state. Every
 * selection change runs validateWorkflowPickerInput, and its result drives both the error text and
 * whether Submit is enabled. Submit validates once more before it hands the selection to onSubmit.
 * FlatListItem draws a single row: a checkbox or radio marker, an image thumbnail that opens a
 * popup (or a placeholder icon), and title and description lines.
 */
package com.evdevex.bolddeskandroidchatSDK.view.widgets

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Divider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.evdevex.bolddeskandroidchatSDK.R
import com.evdevex.bolddeskandroidchatSDK.common.validateWorkflowPickerInput
import com.evdevex.bolddeskandroidchatSDK.models.DropdownItemModel
import com.evdevex.bolddeskandroidchatSDK.models.FormDetails
import com.evdevex.bolddeskandroidchatSDK.ui.CustomIcons
import com.evdevex.bolddeskandroidchatSDK.ui.fonts.FontSize
import com.evdevex.bolddeskandroidchatSDK.ui.theme.ColorTheme

/**
 * isOnline, isActive and isConvClosed only gate whether the footer buttons are enabled. onSkip is
 * wired straight to Skip, and onSubmit receives the current selection only after it passes
 * validation.
 */
@Composable
fun FlatListSelection(
    formDetails: FormDetails,
    isOnline: Boolean,
    isConvClosed: Boolean,
    isActive: Boolean,
    onSkip: () -> Unit,
    onSubmit: (List<DropdownItemModel>) -> Unit
) {
    // Null options become an empty list, so no rows are drawn and isMoreToShow is false, but the
    // multi-select header is still shown.
    val items = formDetails.options ?: emptyList()
    // Only the exact value "list-multi" turns on multi-select; a null or any other value gives
    // single-select radio behaviour.
    val isMultiSelect = formDetails.fieldValueType?.equals("list-multi") == true
    // A null isRequired counts as required, which hides the Skip button.
    val isRequired = formDetails.isRequired ?: true

    // The selection is remembered with no keys, so it lasts across recompositions of this
    // instance. Items are matched by id, never by equality.
    var selectedItems by remember { mutableStateOf<List<DropdownItemModel>>(emptyList()) }

    // Initial limit
    val initialLimit = 3
    // Collapsed shows the first three options; expanded shows all of them.
    var showAll by remember { mutableStateOf(false) }
    
    // Calculate displayed items
    val displayItems = if (showAll || items.size <= initialLimit) items else items.take(initialLimit)
    // For example, with 5 options the collapsed list shows 3 plus "see more", and the expanded
    // list shows all 5 plus "see less". With 3 or fewer options no link is shown.
    val isMoreToShow = items.size > initialLimit
    
    // Calculate All Selected status
    val allSelected = isMultiSelect && items.isNotEmpty() && selectedItems.size == items.size
    
    // The context goes to the validator and is a remember key for both validation lambdas.
    val context = LocalContext.current

    // Starts true, so before any interaction Submit is held back only by the empty selection.
    var isValid by remember { mutableStateOf(true) }
    // Null hides the error line.
    var formError by remember { mutableStateOf<String?>(null) }

    // Cached per context and formDetails. selectedItems is read through its state delegate when
    // the lambda is called, so the cached lambda still sees the latest selection.
    val runValidation: () -> Unit = remember(context, formDetails) {
        {
            // The validator returns a pair of (valid flag, error message) for the current
            // selection.
            val (valid, error) = validateWorkflowPickerInput(
                context,
                selectedItems,
                formDetails
            )
            isValid = valid
            // A blank message is stored as null, so a passing check clears any error shown
            // earlier.
            formError = if (error.isBlank()) null else error
        }
    }

    // Recreated only when the select mode or runValidation changes, so every row gets the same
    // click lambda between those changes.
    val onItemClickStable: (DropdownItemModel) -> Unit = remember(isMultiSelect, runValidation) {
        { item ->
            selectedItems = if (isMultiSelect) {
                // Multi-select toggles by id. With [A, B] selected, tapping B gives [A] and
                // tapping C gives [A, B, C]. Single-select always replaces the list with [item],
                // so tapping the selected row again keeps it selected.
                if (selectedItems.any { it.id == item.id }) {
                    selectedItems.filterNot { it.id == item.id }
                } else selectedItems + item
            } else listOf(item)
            // Runs after the assignment so the validator sees the new selection.
            runValidation()
        }
    }

    // Main and Footer Container with Border
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(ColorTheme.bgSecondary, RoundedCornerShape(12.dp))
            .border(1.dp, ColorTheme.borderSecondary, RoundedCornerShape(12.dp))
    ) {
        // The padded inner column holds the header, rows and see-more link. The outer column holds
        // the divider, error and footer at full width.
        Column(modifier = Modifier.padding(12.dp)) {
            // "Select All" header only for multi-select
            if (isMultiSelect) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable {
                            // The toggle depends on emptiness, not on a full selection. With 2 of
                            // 5 selected, a tap clears everything, and the next tap selects all 5,
                            // including rows hidden while collapsed.
                            selectedItems = if (selectedItems.isEmpty()) items else emptyList()
                            runValidation()
                        }
                        .padding(bottom = 8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The header box is filled whenever anything is selected. Its inner mark shows
                    // the glyph only when all items are selected, and a bar for a partial
                    // selection; for example 2 of 5 shows the bar and 5 of 5 shows the glyph.
                    Box(
                        modifier = Modifier
                            .size(20.dp)
                            .border(
                                2.dp,
                                if (selectedItems.isNotEmpty()) ColorTheme.actionColorPrimaryBg else ColorTheme.borderPrimary,
                                RoundedCornerShape(6.dp)
                            )
                            .background(
                                if (selectedItems.isNotEmpty()) ColorTheme.actionColorPrimaryBg else Color.Transparent,
                                RoundedCornerShape(6.dp)
                            ),
                        contentAlignment = Alignment.Center
                    ) {
                        // allSelected compares counts, not ids.
                        if (allSelected) {
                            CommonWidgets.CustomIcon(CustomIcons.TICK, size = 14, tint = ColorTheme.fgWhite)
                        } else if (selectedItems.isNotEmpty() && selectedItems.size < items.size) {
                            Box(
                                modifier = Modifier
                                    .width(12.dp)
                                    .height(2.dp)
                                    .background(ColorTheme.fgWhite, RoundedCornerShape(1.dp))
                            )
                        }
                    }
                    Spacer(modifier = Modifier.width(12.dp))
                    Text(
                        text = if (selectedItems.isEmpty()) stringResource(R.string.select_all_items) else "${selectedItems.size} items selected",
                        style = MaterialTheme.typography.labelMedium.copy(
                            color = ColorTheme.textSecondary,
                            fontSize = FontSize.medium,
                            fontWeight = if (selectedItems.isEmpty()) FontWeight.W500 else FontWeight.W600
                        )
                    )
                }
                Spacer(modifier = Modifier.height(8.dp))
                // Separates the select-all header from the option rows.
                Divider(thickness = 1.dp, color = ColorTheme.borderSecondary)
            }

            // Items List
            displayItems.forEachIndexed { index, item ->
                val isSelected = selectedItems.any { it.id == item.id }
                // The last visible row gets a divider only when the see-more link follows it. With
                // 3 options, rows 0 and 1 have dividers and row 2 does not; with 5 options
                // collapsed, all 3 rows have dividers.
                FlatListItem(
                    item = item,
                    isSelected = isSelected,
                    isMultiSelect = isMultiSelect,
                    onClick = { onItemClickStable(item) },
                    showDivider = index < displayItems.size - 1 || isMoreToShow
                )
            }

            // See More / See Less Action
            if (isMoreToShow) {
                // The link text and its icon glyph both switch on this flag.
                val isSeeMore = !showAll
                // Toggling only changes what is shown. Selected items that get hidden by
                // collapsing stay selected and are still submitted.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { showAll = !showAll }
                        .padding(top = 8.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Row(
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            text = if (isSeeMore) stringResource(R.string.see_more) else stringResource(
                                R.string.see_less
                            ),
                            style = MaterialTheme.typography.bodyMedium.copy(
                                color = ColorTheme.actionColorPrimaryBg,
                                fontSize = FontSize.medium,
                                fontWeight = FontWeight.W600
                            )
                        )
                        Spacer(modifier = Modifier.width(4.dp))
                        CommonWidgets.CustomIcon(
                            if (isSeeMore) CustomIcons.CHEVRON_DOWN else CustomIcons.ARROW_NARROW_UP,
                            size = 16,
                            tint = ColorTheme.actionColorPrimaryBg
                        )
                    }
                }
            }
        }

        // Separates the list body from the error line and footer.
        Divider(thickness = 1.dp, color = ColorTheme.borderSecondary)

        // The error line is shown only while formError is non-null, whether runValidation or a
        // failed submit set it.
        formError?.let { err ->
            Text(
                text = err,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 12.dp, end = 0.dp, top = 8.dp, bottom = 4.dp),
                color = ColorTheme.textErrorPrimary,
                style = MaterialTheme.typography.bodySmall
            )
        }

        // Footer
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(ColorTheme.bgTertiary)
                .padding(8.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Both footer boxes take half the width, so Submit stays right-aligned even when Skip
            // is not drawn.
            Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.CenterStart) {
                if (!isRequired) {
                    // Skip depends only on connectivity and conversation state, never on the
                    // selection or validation.
                    CommonWidgets.AppButton(
                        text = stringResource(R.string.skip),
                        onClick = onSkip,
                        modifier = Modifier.height(34.dp),
                        enabled = isOnline && isActive && !isConvClosed,
                        isSecondary = true
                    )
                }
            }

            Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.CenterEnd) {
                val submitText = stringResource(R.string.submit)
                // Validates again at tap time instead of relying on isValid, and reads
                // selectedItems through its delegate, so the cached lambda submits the current
                // selection.
                val onSubmitStable = remember(context, formDetails, onSubmit) {
                    {
                        val (valid, error) = validateWorkflowPickerInput(
                            context,
                            selectedItems,
                            formDetails
                        )
                        if (valid) {
                            onSubmit(selectedItems)
                        } else {
                            // On failure the message is stored as returned. isValid is not changed
                            // here, only by runValidation.
                            formError = error
                        }
                    }
                }
                // Needs the online, active and open-conversation flags, the last validation result
                // and at least one selection. Clearing the selection through the header therefore
                // disables it.
                CommonWidgets.AppButton(
                    text = submitText,
                    onClick = onSubmitStable,
                    modifier = Modifier.height(34.dp),
                    enabled = isOnline && isActive && !isConvClosed && isValid && selectedItems.isNotEmpty()
                )
            }

        }
    }
}


/**
 * Draws a single option row. The caller supplies the selected state and the click handler.
 * showSelection hides the marker, and clickable set to false removes the row's click handling. The
 * only state the row owns is its popup flag.
 */
@Composable
fun FlatListItem(
    item: DropdownItemModel,
    isSelected: Boolean,
    isMultiSelect: Boolean,
    onClick: () -> Unit,
    showDivider: Boolean = true,
    showSelection: Boolean = true,
    clickable: Boolean = true
) {
    Column(modifier = Modifier.fillMaxWidth()) {
        // When clickable is false no click modifier is added, so onClick is never called from the
        // row.
        Row(
            modifier = if (clickable) Modifier
                .fillMaxWidth()
                .clickable(onClick = onClick)
                .padding(vertical = 8.dp) else Modifier
                .fillMaxWidth()
                .padding(vertical = 8.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {

            // With the marker hidden, the following 12dp spacer is still drawn, so the thumbnail
            // keeps a gap from the row edge.
            if (showSelection) {
                // Multi-select draws a rounded square that fills when selected. Single-select
                // draws a circle outline with a filled inner dot when selected.
                if (isMultiSelect) {
                    // Custom Checkbox
                    Box(
                        modifier = Modifier
                            .size(20.dp)
                            .border(
                                2.dp,
                                if (isSelected) ColorTheme.actionColorPrimaryBg else ColorTheme.borderPrimary,
                                RoundedCornerShape(6.dp)
                            )
                            .background(
                                if (isSelected) ColorTheme.actionColorPrimaryBg else Color.Transparent,
                                RoundedCornerShape(6.dp)
                            ),
                        contentAlignment = Alignment.Center
                    ) {
                        if (isSelected) {
                            CommonWidgets.CustomIcon(
                                CustomIcons.TICK,
                                size = 14,
                                tint = ColorTheme.fgWhite
                            )
                        }
                    }
                } else {
                    // Custom Radio
                    Box(
                        modifier = Modifier
                            .size(20.dp)
                            .border(
                                2.dp,
                                if (isSelected) ColorTheme.actionColorPrimaryBg else ColorTheme.borderPrimary,
                                CircleShape
                            )
                            .background(Color.Transparent, CircleShape),
                        contentAlignment = Alignment.Center
                    ) {
                        if (isSelected) {
                            Box(
                                modifier = Modifier
                                    .size(12.dp)
                                    .background(ColorTheme.actionColorPrimaryBg, CircleShape)
                            )
                        }
                    }
                }
            }

            Spacer(modifier = Modifier.width(12.dp))

            val imageUrl = item.url
            // A null or blank url shows the placeholder icon instead of a network image.
            if (!imageUrl.isNullOrBlank()) {
                // The popup flag is remembered inside this branch, so it is dropped if the url
                // becomes blank and the placeholder branch is used.
                var isShowPopup by remember { mutableStateOf(false) }
                val context = LocalContext.current
                // Box to hold background and image
                Box(
                    modifier = Modifier
                        .size(56.dp)
                        .clip(RoundedCornerShape(8.dp))
                        .background(color = ColorTheme.bgQuaternary),
                    contentAlignment = Alignment.Center
                ) {


                    // The image's onClick opens the popup and does not call the row's onClick.
                    CommonWidgets.SubcomposeNetworkImage(
                        imageUrl = imageUrl,
                        contentDescription = item.sectionTitle,
                        modifier = Modifier
                            .matchParentSize()
                            .clip(RoundedCornerShape(8.dp)),
                        contentScale = ContentScale.Crop,
                        onImageClick = {
                            isShowPopup = true
                        }
                    )
                }
                // The dialog stays open while the flag is set, and its onDismiss clears the flag.
                // It receives the row title as imageURL and the link as url.
                if (isShowPopup) {
                    // Show Dialog if expanded
                    CommonWidgets.ImagePopupDialog(
                        name = item.sectionTitle ?: item.displayName,
                        context = context,
                        imageUrl = imageUrl,
                        isUserChat = true,
                        onDismiss = {
                            isShowPopup = false
                        }
                    )
                }
            } else {
                // Placeholder Icon
                Box(
                    modifier = Modifier
                        .size(56.dp)
                        .clip(RoundedCornerShape(8.dp))
                        .background(ColorTheme.bgQuaternary),
                    contentAlignment = Alignment.Center
                ) {
                    // Fills the same 56dp rounded slot as the thumbnail, so rows line up with or
                    // without an image.
                    CommonWidgets.CustomIcon(
                        CustomIcons.IMAGE_FAILED,
                        size = 24,
                        tint = ColorTheme.fgQuarterary
                    )
                }
            }

            Spacer(modifier = Modifier.width(12.dp))

            // The weighted column takes the remaining width, which gives the single-line text a
            // bound to ellipsize against.
            Column(modifier = Modifier.weight(1f)) {
                // Falls back to displayName only when sectionTitle is null; a blank sectionTitle
                // is shown as it is.
                CommonWidgets.EllipsisTooltip(
                    text = item.sectionTitle ?: item.displayName,
                    maxLines = 1,
                    style = MaterialTheme.typography.labelMedium.copy(
                        color = ColorTheme.textPrimary,
                        fontSize = FontSize.medium,
                        fontWeight = FontWeight.W600
                    )
                )
                // The description and the 2dp spacer above it appear only for non-null, non-blank
                // text, so rows without one stay a single line.
                item.description?.let { desc ->
                    if (desc.isNotBlank()) {
                        Spacer(modifier = Modifier.height(2.dp))
                        CommonWidgets.EllipsisTooltip(
                            text = desc,
                            maxLines = 1,
                            style = MaterialTheme.typography.bodySmall.copy(
                                color = ColorTheme.textTertiary,
                                fontSize = FontSize.small,
                                fontWeight = FontWeight.W400
                            )
                        )
                    }
                }
            }
        }
        // The caller decides the divider; FlatListSelection omits it on the last row when no
        // see-more link follows.
        if (showDivider) {
            Divider(thickness = 1.dp, color = ColorTheme.borderSecondary)
        }
    }
}
