/*
 * Toggles an info tooltip on each tap of the element it handles. It runs the suspending show and
 * dismiss calls in a coroutine scope passed in by the caller.
 */
package com.evdevex.bolddeskandroidchatSDK.view.widgets

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.TooltipState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Pointer input handler that toggles [tooltipState] on tap. */
@OptIn(ExperimentalMaterial3Api::class)
class InfoTooltipIconTapHandler(
    private val coroutineScope: CoroutineScope,
    private val tooltipState: TooltipState,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTapGestures {
            // The tap callback cannot suspend, so the tooltip calls run in a launched coroutine.
            coroutineScope.launch {
                // A visible tooltip is dismissed and a hidden one is shown.
                if (tooltipState.isVisible) {
                    tooltipState.dismiss()
                } else {
                    tooltipState.show()
                }
            }
        }
    }
}
