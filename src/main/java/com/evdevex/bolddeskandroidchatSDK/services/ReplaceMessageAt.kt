/*
 * Swaps one message in the view model's list for a new version at a given position.
 */
package com.evdevex.bolddeskandroidchatSDK.services

import com.evdevex.bolddeskandroidchatSDK.models.Message

/**
 * Replaces the message at the specified index in the chat view model with its updated version.
 *
 * @param messageIndex The index of the message in the chat view model that needs to be updated.
 * @param updatedMessage The message object that replaces the one at the given index.
 */
internal suspend fun XmppServer.replaceMessageAt(messageIndex: Int, updatedMessage: Message) {
  // The caller must supply a valid index, because the message is placed by position and not
  // matched by id.
  chatViewModel.messages[messageIndex] = updatedMessage
}
