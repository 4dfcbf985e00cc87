/*
 * Fixed line heights from 18 to 30 sp. Unlike FontSize, they do not pass through
 * scaledFontSize; the *Scaled variants do, so the typography's line heights follow its
 * font sizes.
 */
package com.evdevex.bolddeskandroidchatSDK.ui.fonts

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp

object LineHeight {
    val heightXS = 18.sp
    val heightSM = 20.sp
    val heightMD = 24.sp
    val heightML = 26.sp
    val heightLG = 28.sp
    val heightXXL = 30.sp

    val heightXSScaled: TextUnit @Composable get() = scaledFontSize(heightXS)
    val heightSMScaled: TextUnit @Composable get() = scaledFontSize(heightSM)
    val heightMDScaled: TextUnit @Composable get() = scaledFontSize(heightMD)
    val heightMLScaled: TextUnit @Composable get() = scaledFontSize(heightML)
    val heightLGScaled: TextUnit @Composable get() = scaledFontSize(heightLG)
    val heightXXLScaled: TextUnit @Composable get() = scaledFontSize(heightXXL)
}
