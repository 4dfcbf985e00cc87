/*
 * Renders a horizontally scrolling row of cards, each built from one DropdownItemModel with an
 * optional image, a title, an optional description, up to two outlined link buttons and a filled
 * primary button. CarouselSection owns the LazyListState, reads its layout info on every
 * recomposition to decide whether the left and right arrows show, and scrolls one item per arrow
 * tap through a remembered coroutine scope. CarouselCard passes the item id to onPrimaryClick and
 * a button url to onSecondaryClick. The showButtons and enabled flags pass from the section down
 * to each card and then to its buttons, where enabled both blocks clicks and halves the alpha.
 */
package com.evdevex.bolddeskandroidchatSDK.view.widgets

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.OpenInNew
import androidx.compose.material3.Card
import androidx.compose.material3.Divider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.evdevex.bolddeskandroidchatSDK.models.DropdownItemModel
import com.evdevex.bolddeskandroidchatSDK.ui.CustomIcons
import com.evdevex.bolddeskandroidchatSDK.ui.fonts.FontSize
import com.evdevex.bolddeskandroidchatSDK.ui.theme.ColorTheme
import kotlinx.coroutines.launch

/**
 * Card for one item, 250dp wide unless the caller passes its own modifier; showButtons removes the
 * divider and every button, while enabled only dims them and blocks their clicks.
 */
@Composable
fun CarouselCard(
    item: DropdownItemModel,
    onPrimaryClick: (id: String) -> Unit,
    onSecondaryClick: (url: String) -> Unit,
    modifier: Modifier = Modifier
        .width(250.dp),
    showButtons: Boolean = true,
    enabled: Boolean = true
) {
    // One shape serves both the border and the clip, so the content corners follow the same 12dp
    // outline as the border.
    val shape = RoundedCornerShape(12.dp)

    Card(
        modifier = modifier
            .border(1.dp, ColorTheme.borderSecondary, shape)
            .clip(shape)
    ) {
        // The inner background fills the whole card, so the title area and the button area share
        // the secondary surface colour.
        Column(
        modifier = Modifier.background(ColorTheme.bgSecondary)
        ) {
            // Image uses sectionTitle (or displayName) as contentDescription
            item.url?.takeIf { it.isNotBlank() }?.let { imageUrl ->
                var isShowPopup by remember { mutableStateOf(false) }
                // The context is read here during composition, because CompositionLocal values
                // can't be read inside the dismiss or click lambdas; it is then passed to the
                // dialog.
                val ctx = LocalContext.current
                Box() {
                    // The image and its popup state exist only when url is non-blank; the flag is
                    // remembered inside this branch, so it resets if the url later becomes blank.
                    // Tapping the image only sets the flag.
                    CommonWidgets.SubcomposeNetworkImage(
                        imageUrl = imageUrl,
                        contentDescription = item.sectionTitle ?: item.displayName,
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(140.dp)
                            .clip(RoundedCornerShape(topStart = 12.dp, topEnd = 12.dp)),
                        contentScale = ContentScale.Crop,
                        onImageClick = {
                            isShowPopup = true
                        }
                    )
                    // The dialog stays shown while the flag is true, and onDismiss is the only
                    // thing that clears it.
                    if (isShowPopup) {
                        CommonWidgets.ImagePopupDialog(
                            name = item.sectionTitle ?: item.displayName,
                            ctx,
                            imageUrl = imageUrl,
                            isUserChat = true,
                            onDismiss = {
                                isShowPopup = false
                            }
                        )
                    }
                }
            }

            Column {
                Column(
                    modifier = Modifier.padding(16.dp)
                ) {
                    // A null sectionTitle becomes an empty single-line label, so the title row and
                    // the spacer below always keep their place.
                    CommonWidgets.EllipsisTooltip(
                        text = item.sectionTitle ?: "",
                        maxLines = 1,
                        style =
                            MaterialTheme.typography.labelSmall.copy(
                                color = ColorTheme.textSecondary,
                                fontSize = FontSize.medium,
                                fontWeight = FontWeight.W600
                            )
                    )
                    // The 5dp gap is always added, even when no description follows.
                    Spacer(modifier = Modifier.height(5.dp))
                    // The description is capped at two lines and left out entirely when null.
                    item.description?.let { description ->
                        CommonWidgets.EllipsisTooltip(
                            text = description,
                            maxLines = 2,
                            style = MaterialTheme.typography.labelSmall.copy(
                                color = ColorTheme.textTertiary,
                                fontSize = FontSize.medium,
                                fontWeight = FontWeight.W400
                            )
                        )
                    }
                }

                if (showButtons) {
                    // Up to two ctaButtons are drawn, and any beyond the second are ignored. The
                    // primary button shows displayName and does nothing when id is null, because
                    // onPrimaryClick is only invoked with a non-null id.
                    Divider(color = ColorTheme.borderSecondary)

                    // Secondary CTA buttons (non-filled)
                    item.ctaButtons?.take(2)?.forEach { btn ->
                        CarouselSecondaryButton(
                            text = btn.text,
                            onClick = { onSecondaryClick(btn.url) },
                            enabled = enabled
                        )
                    }

                    // Primary button (filled)
                    CarouselPrimaryButton(
                        text = item.displayName,
                        onClick = { item.id?.let { onPrimaryClick.invoke(it) } },
                        enabled = enabled
                    )
                }
            }
        }
    }
}

// Helper button for card CTAs
@Composable
fun CarouselSecondaryButton(
    text: String,
    onClick: () -> Unit,
    enabled: Boolean = true
) {
    // Each secondary button is stacked with its own divider underneath, so two buttons give two
    // separated 44dp rows above the primary button.
    Column {
        // clickable comes before padding, so the whole 44dp row takes taps and the 4dp padding
        // only moves the content inward.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(44.dp)
                .clickable(enabled = enabled, onClick = onClick)
                .padding(4.dp)
        ) {
            // When disabled the label drops to 50% alpha, matching the icon tint.
            Text(
                text,
                modifier = Modifier
                    .align(Alignment.Center)
                    .padding(vertical = 8.dp)
                ,
                style = MaterialTheme.typography.labelLarge.copy(
                    color = ColorTheme.textSecondary.copy(alpha = if (enabled) 1f else 0.5f),
                    fontSize = FontSize.medium, fontWeight = FontWeight.W600
                )
            )
            // The trailing icon is decorative, so it has no content description, and it is pinned
            // to the top-end corner inside the 4dp padding.
            Icon(
                imageVector = Icons.Default.OpenInNew,
                contentDescription = null,
                modifier = Modifier
                    .size(16.dp)
                    .align(Alignment.TopEnd)
                ,
                tint = Color(0xFF667085).copy(alpha = if (enabled) 1f else 0.5f)
            )
        }
        // The divider sits outside the clickable box, so it is not part of the tap target.
        Divider(color = ColorTheme.borderSecondary)
    }
}

// Primary button block
@Composable
fun CarouselPrimaryButton(
    text: String,
    onClick: () -> Unit,
    enabled: Boolean = true
) {
    // The background is drawn before clickable, and both the fill and the label fall to 50% alpha
    // when disabled, while the click is blocked.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(44.dp)
            .background(ColorTheme.actionColorPrimaryBg.copy(alpha = if (enabled) 1f else 0.5f))
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = text,
            style = MaterialTheme.typography.labelSmall.copy(
                color = ColorTheme.actionColorPrimaryFg.copy(alpha = if (enabled) 1f else 0.5f),
                fontSize = FontSize.medium,
                fontWeight = FontWeight.W600
            )
        )
    }
}

/**
 * Round 32dp arrow button; the caller's modifier comes first in the chain, so alignment, offset
 * and padding from CarouselSection apply before the size and the drawing.
 */
@Composable
fun CarouselArrow(
    direction: CarouselArrowDirection,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    // The shadow comes before the background so it sits under the filled circle, and the border is
    // drawn last on top.
    val buttonModifier = modifier
        .size(32.dp)
        .shadow(
            elevation = 2.dp,
            shape = CircleShape,
            ambientColor = Color(0x0D101828),
            spotColor = Color(0x0D101828)
        )
        .background(ColorTheme.bgSecondary, CircleShape)
        .border(1.dp, ColorTheme.borderSecondary, CircleShape)
    // The interaction source is remembered so it stays the same across recompositions, and
    // indication = null removes the ripple on tap.
    val interaction = remember { MutableInteractionSource() }
    Box(
        modifier =
            buttonModifier.clickable(
                interactionSource = interaction,
                indication = null,
                onClick = onClick
            ),
        contentAlignment = Alignment.Center
    ) {

        // The glyph code is chosen only by direction: LEFT gets one code and any other value gets
        // the other.
        CommonWidgets.CustomIcon(
            icon = if (direction == CarouselArrowDirection.LEFT) CustomIcons.CHEVRON_LEFT else CustomIcons.CHEVRON_RIGHT,
            tint = ColorTheme.fgSecondary,
            size = 20
        )
    }
}

/**
 * Horizontal list of CarouselCard items with overlay arrows that show or hide from the current
 * scroll position.
 */
@Composable
fun CarouselSection(
    items: List<DropdownItemModel>,
    onPrimaryClick: (id: String) -> Unit,
    onSecondaryClick: (url: String) -> Unit,
    showButtons: Boolean = true,
    enabled: Boolean = true
) {
    // The list state is shared by the LazyRow, the start and end checks, and both arrow handlers.
    val listState = rememberLazyListState()
    val coroutineScope = rememberCoroutineScope()

    // Reading layoutInfo during composition makes this function recompose as scrolling changes it,
    // so the arrow visibility stays current.
    val layoutInfo = listState.layoutInfo
    val firstVisible = layoutInfo.visibleItemsInfo.firstOrNull()
    val lastVisible = layoutInfo.visibleItemsInfo.lastOrNull()

    // The start is reached only when item 0 is the first visible item and it is not scrolled at
    // all; for example, index 0 with a 30px offset still shows the left arrow.
    val isAtStart = firstVisible?.index == 0 && listState.firstVisibleItemScrollOffset == 0
    // The end is reached when the last visible item is the final item and its end fits in the
    // viewport. For example, offset 520 plus size 250 is 770, which is ≤ 780, so the end is
    // reached and the right arrow hides. With no visible items the result is false.
    val isAtEnd =
        lastVisible?.let { item ->
            item.index == items.lastIndex &&
                item.offset + item.size <= layoutInfo.viewportEndOffset
        } ?: false

    Column(modifier = Modifier.background(ColorTheme.bgSecondary)) {
        Box() {
            // wrapContentWidth lets the row size to its cards rather than filling the parent.
            LazyRow(
                modifier = Modifier.wrapContentWidth(),
                state = listState,
                horizontalArrangement =
                    if (items.size == 1) {
                        Arrangement.Center
                    } else {
                        Arrangement.spacedBy(12.dp)
                    }
            ) {
                // Items are addressed by index, so every card gets the same callbacks and flags.
                items(items.size) { index ->
                    CarouselCard(
                        items[index],
                        onPrimaryClick,
                        onSecondaryClick,
                        showButtons = showButtons,
                        enabled = enabled
                    )
                }
            }

            // Left arrow
            if (!isAtStart) {
                // The arrow steps back one item from the first visible index, clamped at 0; for
                // example, first index 3 jumps to 2. scrollToItem jumps straight there without
                // animation.
                CarouselArrow(
                    direction = CarouselArrowDirection.LEFT,
                    modifier =
                        Modifier.align(Alignment.TopStart)
                            .offset(y = 60.dp)
                            .padding(3.dp),
                    onClick = {
                        val target =
                            (listState.firstVisibleItemIndex - 1).coerceAtLeast(0)
                        coroutineScope.launch { listState.scrollToItem(target) }
                    }
                )
            }

            // Right arrow
            if (!isAtEnd) {
                // The arrow steps forward from the first visible index, clamped to lastIndex; for
                // example, with 5 items and first index 4 the target stays 4.
                CarouselArrow(
                    direction = CarouselArrowDirection.RIGHT,
                    modifier =
                        Modifier.align(Alignment.TopEnd)
                            .offset(y = 60.dp)
                            .padding(3.dp),
                    onClick = {
                        val target =
                            (listState.firstVisibleItemIndex + 1).coerceAtMost(
                                items.lastIndex
                            )
                        coroutineScope.launch { listState.scrollToItem(target) }
                    }
                )
            }
        }
   }
}
