/*
 * Suspending callable that emits Unit on the view model's navigateToChat flow to request chat
 * navigation.
 */
package com.evdevex.bolddeskandroidchatSDK.view

import com.evdevex.bolddeskandroidchatSDK.viewmodel.ChatViewModel

internal class NavigateToChatSecond(
    private val chatViewModel: ChatViewModel
) {
    suspend operator fun invoke() {
        chatViewModel.navigateToChat.emit(Unit)
    }
}
