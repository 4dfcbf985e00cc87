/*
 * Callable object whose invocation overwrites ColorTheme.brand200 with the color passed in.
 */
package com.evdevex.bolddeskandroidchatSDK.ui.theme

import androidx.compose.ui.graphics.Color

internal object UpdateColorsBrand200 : (Color) -> Unit {
    override fun invoke(value: Color) { ColorTheme.brand200 = value }
}
