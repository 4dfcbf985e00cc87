/*
 * Click action that asks the view model to retry sending the message it was built with, using that
 * message's ID.
 */
package com.evdevex.bolddeskandroidchatSDK.view

import com.evdevex.bolddeskandroidchatSDK.models.Message
import com.evdevex.bolddeskandroidchatSDK.viewmodel.ChatViewModel

internal class RetryMessageAction(
    private val chatViewModel: ChatViewModel,
    private val message: Message
) : () -> Unit {
    override fun invoke() {
        chatViewModel.retryMessage(message.id)
    }
}
