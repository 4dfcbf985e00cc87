/*
 * Marks as Delivered every message in the chat view model whose id appears in the given list;
 * messages not in the list keep their status.
 */
package com.evdevex.bolddeskandroidchatSDK.services

import com.evdevex.bolddeskandroidchatSDK.enums.DeliveryStatus
import com.evdevex.bolddeskandroidchatSDK.models.Message

/**
 * Updates delivery status to Delivered for a list of delivered message IDs.
 *
 * @param messageIds List of message IDs marked as Delivered.
 */
internal suspend fun XmppServer.markMessagesDelivered(messageIds: List<String>) {
    // Duplicate ids collapse in the set, and an empty list leaves every message unchanged.
    val deliveredIds = messageIds.toSet()

    for (i in 0 until chatViewModel.messages.size) {
        val msg = chatViewModel.messages[i]
        if (msg.id in deliveredIds) {
            // Each match is replaced with a copy at the same index rather than changed in place,
            // so the list sees a new element.
            chatViewModel.messages[i] = msg.copy(deliveryStatus = DeliveryStatus.Delivered)
        }
    }
}
