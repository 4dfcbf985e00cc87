/*
 * Callable object whose invocation overwrites ColorTheme.brand100 with the color passed in.
 */
package com.evdevex.bolddeskandroidchatSDK.ui.theme

import androidx.compose.ui.graphics.Color

internal object UpdateColorsBrand100 : (Color) -> Unit {
    override fun invoke(value: Color) { ColorTheme.brand100 = value }
}
