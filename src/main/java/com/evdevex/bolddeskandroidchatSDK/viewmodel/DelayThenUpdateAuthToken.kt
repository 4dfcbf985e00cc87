/*
 * Suspends the calling coroutine for a computed interval, then calls updateAuthToken with the same
 * three IDs.
 */
package com.evdevex.bolddeskandroidchatSDK.viewmodel

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.delay

/**
 * A helper function of refreshTokenAndUpdateExpiry that waits until two minutes before the token
 * expires and then refreshes the auth token.
 *
 */
internal suspend fun ChatViewModel.delayThenUpdateAuthToken(minutesUntilExpiry: Long, requesterId: String, widgetId: String, conversationId: String){
    // The input is read as minutes, minus two: 30 gives 28 minutes, or 1,680,000 ms.
    val delayTime = TimeUnit.MINUTES.toMillis(minutesUntilExpiry - 2)
    delay(delayTime)
    updateAuthToken(requesterId, widgetId, conversationId)
}
