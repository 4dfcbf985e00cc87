/*
 * Function object; invoking it replaces ColorTheme.actionColor500 with the given color value.
 */
package com.evdevex.bolddeskandroidchatSDK.ui.theme

import androidx.compose.ui.graphics.Color

internal object UpdateColorsActionColor500 : (Color) -> Unit {
    override fun invoke(value: Color) { ColorTheme.actionColor500 = value }
}
