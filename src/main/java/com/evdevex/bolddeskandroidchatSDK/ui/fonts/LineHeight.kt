/*
 * Fixed line heights from 18 to 30 sp. Unlike FontSize, they do not pass through
 * getFontScalingConfig.
 */
package com.evdevex.bolddeskandroidchatSDK.ui.fonts

import androidx.compose.ui.unit.sp

object LineHeight {
    val heightXS = 18.sp
    val heightSM = 20.sp
    val heightMD = 24.sp
    val heightML = 26.sp
    val heightLG = 28.sp
    val heightXXL = 30.sp
}
