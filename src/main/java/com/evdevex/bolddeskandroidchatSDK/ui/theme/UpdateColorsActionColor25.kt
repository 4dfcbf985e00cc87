/*
 * Function object; invoking it replaces ColorTheme.actionColor25 with the given color value.
 */
package com.evdevex.bolddeskandroidchatSDK.ui.theme

import androidx.compose.ui.graphics.Color

internal object UpdateColorsActionColor25 : (Color) -> Unit {
    override fun invoke(value: Color) { ColorTheme.actionColor25 = value }
}
