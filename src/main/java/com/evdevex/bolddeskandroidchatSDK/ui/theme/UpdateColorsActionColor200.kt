/*
 * Function object; invoking it replaces ColorTheme.actionColor200 with the given color value.
 */
package com.evdevex.bolddeskandroidchatSDK.ui.theme

import androidx.compose.ui.graphics.Color

internal object UpdateColorsActionColor200 : (Color) -> Unit {
    override fun invoke(value: Color) { ColorTheme.actionColor200 = value }
}
