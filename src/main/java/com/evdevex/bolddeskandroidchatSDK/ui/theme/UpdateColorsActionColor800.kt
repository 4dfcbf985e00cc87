/*
 * Function object; invoking it replaces ColorTheme.actionColor800 with the given color value.
 */
package com.evdevex.bolddeskandroidchatSDK.ui.theme

import androidx.compose.ui.graphics.Color

internal object UpdateColorsActionColor800 : (Color) -> Unit {
    override fun invoke(value: Color) { ColorTheme.actionColor800 = value }
}
