/*
 * When invoked inside a coroutine scope, it switches the SDK's shared screen state to the
 * conversation list.
 */
package com.evdevex.bolddeskandroidchatSDK.view

import com.evdevex.bolddeskandroidchatSDK.BoldDeskChatSDK
import kotlinx.coroutines.CoroutineScope

internal class ShowConversationListEffect {
	suspend operator fun CoroutineScope.invoke() {
		BoldDeskChatSDK.setScreenState(BoldDeskChatSDK.SDKScreenState.CONVERSATION_LIST)
	}
}
