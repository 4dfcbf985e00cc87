/*
 * Function object; invoking it replaces ColorTheme.actionColor300 with the given color value.
 */
package com.evdevex.bolddeskandroidchatSDK.ui.theme

import androidx.compose.ui.graphics.Color

internal object UpdateColorsActionColor300 : (Color) -> Unit {
    override fun invoke(value: Color) { ColorTheme.actionColor300 = value }
}
