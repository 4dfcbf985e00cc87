/*
 * Shares one composable lambda that draws a size-20 icon glyph tinted with the theme's secondary
 * foreground color.
 */
package com.evdevex.bolddeskandroidchatSDK.view.knowledgeBase

import androidx.compose.runtime.Composable

import com.evdevex.bolddeskandroidchatSDK.ui.theme.ColorTheme
import com.evdevex.bolddeskandroidchatSDK.view.widgets.CommonWidgets

val iconLambda: @Composable () -> Unit = {
    CommonWidgets.CustomIcon(
        icon = "\ue856",
        size = 20,
        iconColor = ColorTheme.fgSecondary
    )
}
