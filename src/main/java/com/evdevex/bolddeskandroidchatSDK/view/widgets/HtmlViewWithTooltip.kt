/*
 * Shows an HTML string in a platform TextView inside Compose and, when a tooltip message is given,
 * draws an info icon just after the end of the text's last line. The AndroidView reports its
 * position within the Box through onGloballyPositioned. After layout, the update block measures
 * the end of the last line and stores it in iconOffset. Both values are Compose state, so each
 * write recomposes and the icon Box is placed at their sum. The TextView is built once by factory,
 * but update reapplies text, color, font, alignment and width on every recomposition.
 */
package com.evdevex.bolddeskandroidchatSDK.view.widgets

import android.text.Layout
import android.text.method.LinkMovementMethod
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.absoluteOffset
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.res.ResourcesCompat
import androidx.core.text.HtmlCompat
import com.evdevex.bolddeskandroidchatSDK.ui.fonts.FontFamilyConfig

@Composable
fun HtmlViewWithTooltip(
    html: String,
    modifier: Modifier = Modifier,
    textColor: Color,
    contentAlignment: ContentTextAlignment = ContentTextAlignment.LEFT,
    fontStyle: ContentFontStyle = ContentFontStyle.BODY_MEDIUM,
    customTooltipMessage: String
) {
    // Only SMALL maps to labelSmall; every other style value uses bodyMedium.
    val style = if (fontStyle == ContentFontStyle.SMALL)
        MaterialTheme.typography.labelSmall
    else
        MaterialTheme.typography.bodyMedium

    // Pixel position of the icon anchor relative to the TextView's top-left. It stays Zero until
    // the first posted measurement, so the icon first appears at the view's origin.
    var iconOffset by remember { mutableStateOf(Offset.Zero) }
    val density = LocalDensity.current

    // Pixel position of the TextView within the surrounding Box, which is added to iconOffset.
    var androidViewPos by remember { mutableStateOf(Offset.Zero) }

    Box(
        modifier = modifier.wrapContentWidth(),
        contentAlignment = Alignment.TopStart
    ) {
        AndroidView(
            modifier = Modifier
                .fillMaxWidth()
                .onGloballyPositioned { coordinates ->
                    androidViewPos = coordinates.positionInParent()
                },
            factory = { context ->
                TextView(context).apply {
                    layoutParams = ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    )
                    setTextColor(textColor.toArgb())
                    textAlignment = if (contentAlignment == ContentTextAlignment.CENTER)
                        View.TEXT_ALIGNMENT_CENTER
                    else
                        View.TEXT_ALIGNMENT_TEXT_START
                    gravity = if (contentAlignment == ContentTextAlignment.CENTER)
                        Gravity.CENTER
                    else Gravity.START

                    textSize = style.fontSize.value
                    // Makes link spans produced by fromHtml respond to taps.
                    movementMethod = LinkMovementMethod.getInstance()
                    // The extra spacing is the gap between line height and font size. For example,
                    // a line height of 20 and a font size of 14 add 6 between lines.
                    setLineSpacing((style.lineHeight.value - style.fontSize.value), 1f)
                    setPadding(0, 0, 0, 0)
                    typeface = ResourcesCompat.getFont(context, FontFamilyConfig.configuredRegularFont )
                }
            },
            update = { textView ->
                textView.setTextColor(textColor.toArgb())

                val spanned = HtmlCompat.fromHtml(
                    html.trim(),
                    HtmlCompat.FROM_HTML_MODE_COMPACT
                )

                // Drop the trailing line break that fromHtml appends
                val finalText =
                    if (spanned.isNotEmpty() && spanned.last() == '\n') {
                        // Drops exactly one trailing newline, so "Hi\n" (length 3) becomes "Hi".
                        spanned.subSequence(0, spanned.length - 1)
                    } else {
                        spanned
                    }

                textView.text = finalText

                textView.typeface =
                    ResourcesCompat.getFont(textView.context, FontFamilyConfig.configuredRegularFont)

                textView.textAlignment = if (contentAlignment == ContentTextAlignment.CENTER)
                    View.TEXT_ALIGNMENT_CENTER
                else
                    View.TEXT_ALIGNMENT_TEXT_START

                textView.gravity = if (contentAlignment == ContentTextAlignment.CENTER)
                    Gravity.CENTER
                else Gravity.START

                textView.layoutParams = textView.layoutParams?.apply {
                    // Width is forced back to WRAP_CONTENT on every update. When the view has no
                    // params, fresh WRAP_CONTENT params are created.
                    width = ViewGroup.LayoutParams.WRAP_CONTENT
                } ?: ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )

                if (customTooltipMessage.isNotBlank()) {
                    // Deferring to post lets the view lay out the new text first, so layout
                    // reflects the current content and is not null.
                    textView.post {
                        val layout: Layout? = textView.layout
                        // With no layout or no lines, iconOffset keeps its previous value.
                        if (layout != null && layout.lineCount > 0) {

                            val lastLine = layout.lineCount - 1
                            val lineWidth = layout.getLineWidth(lastLine)
                            val paddingLeft = textView.totalPaddingLeft
                            val lineTop = layout.getLineTop(lastLine)
                            val lineBottom = layout.getLineBottom(lastLine)
                            // Vertical middle of the last line, shifted by top padding. For
                            // example, a top of 40 and a bottom of 60 with no padding give 50.
                            val lineCenter = (lineTop + lineBottom) / 2f + textView.totalPaddingTop

                            // The state write triggers recomposition, which moves the icon to the
                            // new anchor.
                            iconOffset = Offset(
                                x = paddingLeft + lineWidth, // ends right after the line
                                y = lineCenter
                            )
                        }
                    }
                }
            }
        )

        if (customTooltipMessage.isNotBlank()) {
            val iconSize = 18.dp
            // Both values are in pixels. A view at (0, 10) with an anchor at (120, 50) gives (120,
            // 60).
            val absolutePx = androidViewPos + iconOffset
            val absoluteX = with(density) { absolutePx.x.toDp() }
            // Subtracts 9 (half of iconSize's numeric value) from the pixel y before converting to
            // dp, so y 60 becomes 51 px.
            val absoluteY = with(density) {
                (absolutePx.y - iconSize.value / 2).toDp()
            }

            // Nudges the icon 4dp right of the line end and 6dp up from the computed center.
            Box(
                modifier = Modifier.absoluteOffset(
                    x = absoluteX + 4.dp,
                    y = absoluteY - 6.dp
                )
            ) {
                // The icon size is passed as a whole number of dp, here 18.
                CommonWidgets.InfoTooltipIcon(customTooltipMessage, iconSize.value.toInt())
            }
        }
    }
}
