/*
 * Derives two text colors from Constants: each nonempty hex string, backgroundColor or
 * appBarColor, is parsed and passed to getCommonAutoTextColor, and an empty one makes its field take
 * the fallback instead.
 */
package com.evdevex.bolddeskandroidchatSDK.ui.theme

import androidx.compose.ui.graphics.Color
import com.evdevex.bolddeskandroidchatSDK.common.Constants

internal object UpdateColorsTextPrimary : (Color) -> Unit {
    override fun invoke(fallback: Color) {
        val bg = Constants.backgroundColor
        ColorTheme.textPrimaryOnBrand = if (bg.isNotEmpty())
            ColorTheme.getCommonAutoTextColor(ColorTheme.colorFromHex(bg)) else fallback
        val appBar = Constants.appBarColor
        ColorTheme.textPrimaryAppBarColor = if (appBar.isNotEmpty())
            ColorTheme.getCommonAutoTextColor(ColorTheme.colorFromHex(appBar)) else fallback
    }
}
