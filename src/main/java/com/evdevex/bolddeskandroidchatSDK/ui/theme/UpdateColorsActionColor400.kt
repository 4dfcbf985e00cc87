/*
 * Function object; invoking it replaces ColorTheme.actionColor400 with the given color value.
 */
package com.evdevex.bolddeskandroidchatSDK.ui.theme

import androidx.compose.ui.graphics.Color

internal object UpdateColorsActionColor400 : (Color) -> Unit {
    override fun invoke(value: Color) { ColorTheme.actionColor400 = value }
}
