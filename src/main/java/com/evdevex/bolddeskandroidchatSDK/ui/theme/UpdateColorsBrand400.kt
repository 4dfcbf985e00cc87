/*
 * Callable object whose invocation overwrites ColorTheme.brand400 with the color passed in.
 */
package com.evdevex.bolddeskandroidchatSDK.ui.theme

import androidx.compose.ui.graphics.Color

internal object UpdateColorsBrand400 : (Color) -> Unit {
    override fun invoke(value: Color) { ColorTheme.brand400 = value }
}
