/*
 * Function object; invoking it replaces ColorTheme.actionColor950 with the given color value.
 */
package com.evdevex.bolddeskandroidchatSDK.ui.theme

import androidx.compose.ui.graphics.Color

internal object UpdateColorsActionColor950 : (Color) -> Unit {
    override fun invoke(value: Color) { ColorTheme.actionColor950 = value }
}
