/*
 * Callable object whose invocation overwrites ColorTheme.brand700 with the color passed in.
 */
package com.evdevex.bolddeskandroidchatSDK.ui.theme

import androidx.compose.ui.graphics.Color

internal object UpdateColorsBrand700 : (Color) -> Unit {
    override fun invoke(value: Color) { ColorTheme.brand700 = value }
}
