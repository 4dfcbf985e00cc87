/*
 * Sets actionColorPrimaryFg from Constants.accentColor: a nonempty hex string is parsed and run
 * through getCommonAutoTextColor, while an empty one yields the fallback.
 */
package com.evdevex.bolddeskandroidchatSDK.ui.theme

import androidx.compose.ui.graphics.Color
import com.evdevex.bolddeskandroidchatSDK.common.Constants

internal object UpdateColorsActionColorPrimaryFg : (Color) -> Unit {
    override fun invoke(fallback: Color) {
        val accent = Constants.accentColor
        ColorTheme.actionColorPrimaryFg = if (accent.isNotEmpty())
            ColorTheme.getCommonAutoTextColor(ColorTheme.colorFromHex(accent)) else fallback
    }
}
