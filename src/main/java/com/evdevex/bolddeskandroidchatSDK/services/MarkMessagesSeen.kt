/*
 * Marks every listed message as seen by replacing the matching entries in the view model's list
 * with copies.
 */
package com.evdevex.bolddeskandroidchatSDK.services

import com.evdevex.bolddeskandroidchatSDK.enums.DeliveryStatus

/**
 * Updates the seen status of messages in the chat view model.
 *
 * This method updates the delivery status of the messages to 'Seen' for the specified message IDs.
 * It converts the list of message IDs to a set and then iterates over the list of messages to
 * update their delivery status.
 *
 * @param messageIds The list of message IDs for which the seen status needs to be updated.
 */
internal suspend fun XmppServer.markMessagesSeen(messageIds: List<String>) {

  val idSet = messageIds.toSet() // Converting the list to a set for faster access
  // Walking by index lets each hit be written back into the same slot, and replacing an entry
  // never changes the list's size.
  for (i in 0 until chatViewModel.messages.size) {
    val message = chatViewModel.messages[i]
    // Ids absent from the list are ignored, and duplicate ids in the input change nothing.
    if (message.id in idSet) {
      // Replace the message with a copy marked as seen
      chatViewModel.messages[i] = message.copy(deliveryStatus = DeliveryStatus.Seen)
    }
  }
}
