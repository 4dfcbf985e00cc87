/*
 * Catches up on messages after authentication. It anchors the archive query on the newest message
 * that was actually sent and is not a chat-state notice.
 */
package com.evdevex.bolddeskandroidchatSDK.services

import com.evdevex.bolddeskandroidchatSDK.common.ErrorLog
import com.evdevex.bolddeskandroidchatSDK.enums.DeliveryStatus
import com.evdevex.bolddeskandroidchatSDK.enums.MessageType

suspend fun XmppServer.syncMessagesAfterAuth() {
    try {
        val lastValid = chatViewModel.messages.lastOrNull {
            it.deliveryStatus != DeliveryStatus.NotSent &&
                    it.type != MessageType.ChatStates
        }

        // If no message qualifies and the list is empty, the full history loads behind a loading
        // flag. If the list holds only unsent or chat-state entries, nothing is fetched.
        if (lastValid == null) {
            if (chatViewModel.messages.isEmpty()) {
                chatViewModel.isLoadingHistory.value = true
                getArchivedMessages("")
            }
        } else {
            // A message with archiveId "A7" fetches what follows "A7". A message with no archiveId
            // but with a time falls back to its client timestamp. A null time becomes an empty
            // string.
            val archiveId = lastValid.archiveId
            // Priority 1: Already-synced message with server-assigned archiveId → after
            if (!archiveId.isNullOrBlank()) {
                getArchivedMessagesOnSync(archiveId, false, "after")
            }
            // Priority 2: Client timestamp
            else {
                getArchivedMessagesOnSync(lastValid.time.orEmpty(), true)
            }
        }
    } catch (e: Exception) {
        ErrorLog.logException(e, true)
    }
}
