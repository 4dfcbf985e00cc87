/*
 * Callable wrapper that suspends while emitting Unit to the view model's navigate-to-chat signal.
 */
package com.evdevex.bolddeskandroidchatSDK.view

import com.evdevex.bolddeskandroidchatSDK.viewmodel.ChatViewModel

internal class NavigateToChat(
    private val chatViewModel: ChatViewModel
) {
    suspend operator fun invoke() {
        chatViewModel.navigateToChat.emit(Unit)
    }
}
