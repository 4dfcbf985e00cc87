/*
 * Function object; invoking it replaces ColorTheme.actionColor50 with the given color value.
 */
package com.evdevex.bolddeskandroidchatSDK.ui.theme

import androidx.compose.ui.graphics.Color

internal object UpdateColorsActionColor50 : (Color) -> Unit {
    override fun invoke(value: Color) { ColorTheme.actionColor50 = value }
}
