/*
 * Assigns stickyButtonColor the parsed Constants.stickyButtonColor hex directly, with no
 * text-color derivation, or the fallback when that string is empty.
 */
package com.evdevex.bolddeskandroidchatSDK.ui.theme

import androidx.compose.ui.graphics.Color
import com.evdevex.bolddeskandroidchatSDK.common.Constants

internal object UpdateColorsStickyButtonColor : (Color) -> Unit {
    override fun invoke(fallback: Color) {
        val hex = Constants.stickyButtonColor
        ColorTheme.stickyButtonColor = if (hex.isNotEmpty())
            ColorTheme.colorFromHex(hex) else fallback
    }
}
