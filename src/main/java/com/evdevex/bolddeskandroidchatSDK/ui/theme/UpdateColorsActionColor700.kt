/*
 * Function object; invoking it replaces ColorTheme.actionColor700 with the given color value.
 */
package com.evdevex.bolddeskandroidchatSDK.ui.theme

import androidx.compose.ui.graphics.Color

internal object UpdateColorsActionColor700 : (Color) -> Unit {
    override fun invoke(value: Color) { ColorTheme.actionColor700 = value }
}
