/*
 * Callable object whose invocation overwrites ColorTheme.brand800 with the color passed in.
 */
package com.evdevex.bolddeskandroidchatSDK.ui.theme

import androidx.compose.ui.graphics.Color

internal object UpdateColorsBrand800 : (Color) -> Unit {
    override fun invoke(value: Color) { ColorTheme.brand800 = value }
}
