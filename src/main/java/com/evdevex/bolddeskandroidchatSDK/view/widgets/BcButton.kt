/*
 * Draws a primary action button that shows an icon and label normally, and a spinner with a
 * "processing" string while a shared loading flag is true. The caller owns isLoading as
 * MutableState, and reading its value during composition makes this widget recompose whenever the
 * caller flips it. The button stays disabled for as long as the flag is true, so mainAction cannot
 * be fired again mid-operation. Icon drawing and single-line label display are handed to
 * CommonWidgets.
 */
package com.evdevex.bolddeskandroidchatSDK.view.widgets

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.evdevex.bolddeskandroidchatSDK.R
import com.evdevex.bolddeskandroidchatSDK.ui.CustomIcons
import com.evdevex.bolddeskandroidchatSDK.ui.theme.ColorTheme

@Composable
fun BcButton(
    label: String,
    mainAction: () -> Unit,
    isLoading: MutableState<Boolean>,
    enabled: Boolean = true,
    icon: Any? = null,
    iconColor: Color? = null,
    iconSize: Int = 20,
    isShowIcon: Boolean = false,
    modifier: Modifier? = null,
    cornerRadius: Dp = 8.dp,
    horizontalPadding: Dp = 18.dp
) {
    // A null modifier falls back to fillMaxWidth, and a passed modifier replaces that default
    // rather than adding to it. The Box centers its content, so even at full width the button sits
    // in the middle instead of stretching.
    Box(
        modifier = modifier ?: Modifier.fillMaxWidth(),
        contentAlignment = Alignment.Center
    ) {
        Row(
            modifier = Modifier.wrapContentHeight(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The enabled value is the caller flag AND not loading. For example, enabled=true with
            // loading true still gives a disabled button, and enabled=false disables it either
            // way. The height is fixed at 43dp whatever the content.
            Button(
                onClick = { mainAction() },
                enabled = enabled && (!isLoading.value),
                shape = RoundedCornerShape(cornerRadius),
                // While loading, the disabled button keeps its full colors
                colors = ButtonDefaults.buttonColors(
                    containerColor = ColorTheme.actionColorPrimaryBg,
                    contentColor = ColorTheme.actionColorPrimaryFg,
                    disabledContainerColor = if (isLoading.value) ColorTheme.actionColorPrimaryBg else ColorTheme.actionColorPrimaryBg.copy( alpha = 0.4f),
                    disabledContentColor = if (isLoading.value) ColorTheme.actionColorPrimaryFg else ColorTheme.actionColorPrimaryFg.copy( alpha = 0.4f)
                ),
                contentPadding = PaddingValues(start = horizontalPadding, top = 8.dp, bottom = 8.dp, end = horizontalPadding),
                modifier = Modifier
                    .height( 43.dp)
            ) {
                // Reads the same flag as the enabled check, so the content and the enabled state
                // switch in the same recomposition.
                if (isLoading.value) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(18.dp),
                        color = ColorTheme.fgWhite.copy(alpha = 0.95f),
                        strokeWidth = 2.dp,
                        trackColor = ColorTheme.actionColorPrimaryBg.copy(alpha = 0.3f)
                    )
                    Spacer(modifier = Modifier.width(8.dp))
                    Text(stringResource(R.string.processing), style = MaterialTheme.typography.labelLarge.copy(color = ColorTheme.actionColorPrimaryFg,fontWeight = FontWeight.W600))
                } else {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(2.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // A String icon is used as is, null becomes the fixed default glyph
                        // string, and any other object falls back to its toString().
                        val resolvedIcon: String? = when (icon) {
                            is String -> icon
                            null -> CustomIcons.NEW_CONVERSATION
                            else -> icon.toString()
                        }

                        // The icon is drawn when isShowIcon is true or any icon was passed. With
                        // isShowIcon true and icon null, the default glyph appears.
                        if (isShowIcon || icon != null) {
                            // An empty String icon is replaced by the default glyph, so no blank
                            // icon slot is drawn.
                            resolvedIcon?.ifEmpty { CustomIcons.NEW_CONVERSATION }?.let {
                                // A null iconColor falls back to the primary foreground color,
                                // matching the label text.
                                CommonWidgets.CustomIcon(
                                    it,
                                    Modifier.padding(end = 6.dp),
                                    iconSize,
                                    iconColor ?: ColorTheme.actionColorPrimaryFg
                                )
                            }
                        }
                        // The label is limited to one line and uses the same style as the loading
                        // text, so its look does not change between states.
                        CommonWidgets.EllipsisTooltip(
                             label,
                             style  = MaterialTheme.typography.labelLarge.copy(color = ColorTheme.actionColorPrimaryFg,fontWeight = FontWeight.W600), maxLines = 1
                        )
                    }
                }
            }
        }
    }
}
