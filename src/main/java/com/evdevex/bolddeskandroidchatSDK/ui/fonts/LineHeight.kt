/*
 * Fixed line heights from 18 to 30 sp. Unlike FontSize, they do not pass through
 * getFontScalingConfig; the _XSAIIZE variants do, so the typography's line heights follow its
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

    val heightXS_XSAIIZE: TextUnit @Composable get() = getFontScalingConfig(heightXS)
    val heightSM_XSAIIZE: TextUnit @Composable get() = getFontScalingConfig(heightSM)
    val heightMD_XSAIIZE: TextUnit @Composable get() = getFontScalingConfig(heightMD)
    val heightML_XSAIIZE: TextUnit @Composable get() = getFontScalingConfig(heightML)
    val heightLG_XSAIIZE: TextUnit @Composable get() = getFontScalingConfig(heightLG)
    val heightXXL_XSAIIZE: TextUnit @Composable get() = getFontScalingConfig(heightXXL)
}
