/*
 * Callable object whose invocation overwrites ColorTheme.brand900 with the color passed in.
 */
package com.evdevex.bolddeskandroidchatSDK.ui.theme

import androidx.compose.ui.graphics.Color

internal object UpdateColorsBrand900 : (Color) -> Unit {
    override fun invoke(value: Color) { ColorTheme.brand900 = value }
}
