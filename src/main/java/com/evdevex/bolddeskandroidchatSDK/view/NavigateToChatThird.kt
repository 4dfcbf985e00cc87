/*
 * Callable that suspends to emit Unit on chatViewModel.navigateToChat, signalling a move to chat.
 */
package com.evdevex.bolddeskandroidchatSDK.view

import com.evdevex.bolddeskandroidchatSDK.viewmodel.ChatViewModel

internal class NavigateToChatThird(
    private val chatViewModel: ChatViewModel
) {
    suspend operator fun invoke() {
        chatViewModel.navigateToChat.emit(Unit)
    }
}
