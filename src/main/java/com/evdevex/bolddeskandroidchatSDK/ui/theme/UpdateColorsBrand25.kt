/*
 * Callable object whose invocation overwrites ColorTheme.brand25 with the color passed in.
 */
package com.evdevex.bolddeskandroidchatSDK.ui.theme

import androidx.compose.ui.graphics.Color

internal object UpdateColorsBrand25 : (Color) -> Unit {
    override fun invoke(value: Color) { ColorTheme.brand25 = value }
}
