/*
 * Derives stickyButtonTextColor from the same stickyButtonColor hex via autoTextColor, not
 * commonAutoTextColor as elsewhere; an empty string gives the fallback.
 */
package com.evdevex.bolddeskandroidchatSDK.ui.theme

import androidx.compose.ui.graphics.Color
import com.evdevex.bolddeskandroidchatSDK.common.Constants

internal object UpdateColorsStickyButtonTextColor : (Color) -> Unit {
    override fun invoke(fallback: Color) {
        val hex = Constants.stickyButtonColor
        ColorTheme.stickyButtonTextColor = if (hex.isNotEmpty())
            ColorTheme.autoTextColor(ColorTheme.colorFromHex(hex)) else fallback
    }
}
