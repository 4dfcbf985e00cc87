/*
 * Gives the SDK's six text sizes, from 12 to 28 sp. Each read passes its size through
 * scaledFontSize, so these getters must be read during composition and they follow the SDK's
 * font-scaling flag.
 */
package com.evdevex.bolddeskandroidchatSDK.ui.fonts

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp

object FontSize {

    val small: TextUnit
        /**
         * Example: with scaling disabled and a system fontScale of 1.5, small returns 12 / 1.5 = 8
         * sp, which draws at the same size as 12 sp at a scale of 1.0.
         */
        @Composable get() = scaledFontSize(12.sp)

    val medium: TextUnit
        @Composable get() = scaledFontSize(14.sp)

    val large: TextUnit
        @Composable get() = scaledFontSize(16.sp)

    val xlarge: TextUnit
        @Composable get() = scaledFontSize(18.sp)

    val xxlarge: TextUnit
        @Composable get() = scaledFontSize(20.sp)

    val xxxlarge: TextUnit
        @Composable get() = scaledFontSize(28.sp)
}
