/*
 * Function object; invoking it replaces ColorTheme.actionColor100 with the given color value.
 */
package com.evdevex.bolddeskandroidchatSDK.ui.theme

import androidx.compose.ui.graphics.Color

internal object UpdateColorsActionColor100 : (Color) -> Unit {
    override fun invoke(value: Color) { ColorTheme.actionColor100 = value }
}
