/*
 * Callable object whose invocation overwrites ColorTheme.brand50 with the color passed in.
 */
package com.evdevex.bolddeskandroidchatSDK.ui.theme

import androidx.compose.ui.graphics.Color

internal object UpdateColorsBrand50 : (Color) -> Unit {
    override fun invoke(value: Color) { ColorTheme.brand50 = value }
}
