/*
 * Function object; invoking it replaces ColorTheme.actionColor900 with the given color value.
 */
package com.evdevex.bolddeskandroidchatSDK.ui.theme

import androidx.compose.ui.graphics.Color

internal object UpdateColorsActionColor900 : (Color) -> Unit {
    override fun invoke(value: Color) { ColorTheme.actionColor900 = value }
}
