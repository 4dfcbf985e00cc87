/*
 * Waits 300 ms and then asks the requester to bring its target into view; if the coroutine is
 * cancelled during the wait, the request is skipped.
 */
package com.evdevex.bolddeskandroidchatSDK.view.formFields

import androidx.compose.foundation.relocation.BringIntoViewRequester
import kotlinx.coroutines.delay

suspend fun bringIntoViewAfterDelay(bringIntoViewRequester: BringIntoViewRequester) {
    delay(300)
    bringIntoViewRequester.bringIntoView()
}
