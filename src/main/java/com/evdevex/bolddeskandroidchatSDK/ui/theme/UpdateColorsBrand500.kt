/*
 * Callable object whose invocation overwrites ColorTheme.brand500 with the color passed in.
 */
package com.evdevex.bolddeskandroidchatSDK.ui.theme

import androidx.compose.ui.graphics.Color

internal object UpdateColorsBrand500 : (Color) -> Unit {
    override fun invoke(value: Color) { ColorTheme.brand500 = value }
}
