/*
 * Callable object whose invocation overwrites ColorTheme.brand600 with the color passed in.
 */
package com.evdevex.bolddeskandroidchatSDK.ui.theme

import androidx.compose.ui.graphics.Color

internal object UpdateColorsBrand600 : (Color) -> Unit {
    override fun invoke(value: Color) { ColorTheme.brand600 = value }
}
