/*
 * Callable object whose invocation overwrites ColorTheme.brand950 with the color passed in.
 */
package com.evdevex.bolddeskandroidchatSDK.ui.theme

import androidx.compose.ui.graphics.Color

internal object UpdateColorsBrand950 : (Color) -> Unit {
    override fun invoke(value: Color) { ColorTheme.brand950 = value }
}
