/*
 * Waits 120 ms and then requests focus; if the coroutine is cancelled during the wait, focus is
 * never requested.
 */
package com.evdevex.bolddeskandroidchatSDK.view.formFields

import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.delay

suspend fun requestFocusAfterDelay(focusRequester: FocusRequester) {
    delay(120)
    focusRequester.requestFocus()
}
