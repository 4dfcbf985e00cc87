/*
 * Puts a message at the end of the view model's list: an earlier entry at index is removed and the
 * message appended, and the last entry is replaced in place.
 */
package com.evdevex.bolddeskandroidchatSDK.viewmodel

import com.evdevex.bolddeskandroidchatSDK.models.Message

internal class MessagePositionUpdate(
    private val index: Int,
    private val viewModel: ChatViewModel,
    private val message: Message
) {
    operator  fun invoke() {
        if (index != viewModel.messages.size - 1) {
            viewModel.messages.removeAt(index)
            viewModel.messages.add(message)
        } else {
            viewModel.messages[index] = message
        }
    }
}
