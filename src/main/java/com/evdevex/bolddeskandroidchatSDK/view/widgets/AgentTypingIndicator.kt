/*
 * Draws an animated three-dot typing bubble. One infinite transition sweeps a progress value from
 * 0 to 1 every 1300 ms, TypingBubbleView passes that same value to each dot, and BubbleDot shifts
 * it by its own phase to set the dot's height. Because all dots share one clock they stay in
 * lockstep, so the wave comes only from the phase offsets.
 */
package com.evdevex.bolddeskandroidchatSDK.view.widgets

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.evdevex.bolddeskandroidchatSDK.ui.theme.ColorTheme

@Composable
fun TypingBubbleView() {
    val infiniteTransition = rememberInfiniteTransition()
    // Linear easing with Restart makes progress a sawtooth that rises evenly and then snaps from 1
    // back to 0.
    val progress by infiniteTransition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 1300, easing = LinearEasing),
            repeatMode = RepeatMode.Restart
        )
    )

    Row(
        modifier = Modifier
            .height(16.dp)
            .wrapContentWidth()
            .padding(horizontal = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Phases 0.15 apart delay each dot by 195 ms of the cycle, so the bounce ripples from left
        // to right.
        BubbleDot(progress, 0.0f, ColorTheme.fgQuarterary)      // Dot 1 (left)
        BubbleDot(progress, 0.15f, ColorTheme.fgTertiary)     // Dot 2 (center)
        BubbleDot(progress, 0.3f, ColorTheme.fgSenary)       // Dot 3 (right)
    }
}

/**
 * Adding 1 before the % keeps dotProgress in 0..1, because Kotlin's % keeps the sign of the
 * dividend: progress 0.1 with phase 0.15 gives 0.95 (resting), not -0.05.
 */
@Composable
fun BubbleDot(globalProgress: Float, phase: Float, color: Color) {
    // Calculate local phase for sequenced animation
    val dotProgress = ((globalProgress - phase + 1.0f) % 1.0f)

    // Each cycle rises for 390 ms, falls for 390 ms and rests for 520 ms. A dotProgress of 0.15
    // gives -3 dp, and both branches give the -6 dp peak at 0.3, so the motion never jumps.
    val translateY = when {
        dotProgress < 0.3f -> -6f * (dotProgress / 0.3f) // Move up
        dotProgress < 0.6f -> -6f * (1 - ((dotProgress - 0.3f) / 0.3f)) // Move down
        else -> 0f // Stay at rest
    }

    Box(
        modifier = Modifier
            .size(6.dp)
            .offset(y = translateY.dp)
            .background(color = color, shape = CircleShape)
    )
}
