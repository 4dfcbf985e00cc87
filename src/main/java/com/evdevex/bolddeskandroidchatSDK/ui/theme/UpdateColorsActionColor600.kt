/*
 * Function object; invoking it replaces ColorTheme.actionColor600 with the given color value.
 */
package com.evdevex.bolddeskandroidchatSDK.ui.theme

import androidx.compose.ui.graphics.Color

internal object UpdateColorsActionColor600 : (Color) -> Unit {
    override fun invoke(value: Color) { ColorTheme.actionColor600 = value }
}
