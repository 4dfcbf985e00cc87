/*
 * A coroutine effect that hands the stored conversation id straight to the chat view model to open
 * that conversation.
 */
package com.evdevex.bolddeskandroidchatSDK.view

import com.evdevex.bolddeskandroidchatSDK.viewmodel.ChatViewModel
import kotlinx.coroutines.CoroutineScope

internal class OpenConversationEffect(private val chatViewModel: ChatViewModel, private val convId: String) {
	suspend operator fun CoroutineScope.invoke() {
		chatViewModel.openConversation(convId)
	}
}
