/*
 * Callable object whose invocation overwrites ColorTheme.brand300 with the color passed in.
 */
package com.evdevex.bolddeskandroidchatSDK.ui.theme

import androidx.compose.ui.graphics.Color

internal object UpdateColorsBrand300 : (Color) -> Unit {
    override fun invoke(value: Color) { ColorTheme.brand300 = value }
}
