/*
 * Waits until about two minutes before the auth token expires, then asks the chat view model to
 * refresh it. The token lifetime is taken in minutes.
 */
package com.evdevex.bolddeskandroidchatSDK.services

import android.util.Log

import com.evdevex.bolddeskandroidchatSDK.common.ErrorLog

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.delay

suspend fun XmppServer.scheduleAuthTokenRefresh(minutesUntilExpiry: Long, widgetId: String) {
    try {
        // Refresh two minutes before the token expires
        val refreshDelayMs = TimeUnit.MINUTES.toMillis(minutesUntilExpiry - 2)

        // With a minutesUntilExpiry of 10, the wait is 8 minutes (480000 ms). A value under 2 gives
        // a negative wait, which delay treats as no wait, so the refresh runs at once.
        delay(refreshDelayMs)
        chatViewModel.updateAuthToken(requesterId, widgetId, conversationID)
    } catch (e: Exception) {
        Log.e("XmppServer", "Error scheduling token refresh: ${e.localizedMessage}")
        // Errors are logged and swallowed, so any coroutine awaiting this call still completes.
        ErrorLog.logException(e, true)
    }
}
