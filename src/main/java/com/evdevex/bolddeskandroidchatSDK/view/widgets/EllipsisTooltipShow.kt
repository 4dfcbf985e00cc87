/*
 * Shows a Material3 tooltip and must be called from a coroutine.
 */
package com.evdevex.bolddeskandroidchatSDK.view.widgets

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.TooltipState

/**
 * Shows the tooltip held by [tooltipState].
 */
@OptIn(ExperimentalMaterial3Api::class)
suspend fun ellipsisTooltipShow(tooltipState: TooltipState) {
    // Suspends the caller.
    tooltipState.show()
}
