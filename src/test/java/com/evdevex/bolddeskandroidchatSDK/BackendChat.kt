package com.evdevex.bolddeskandroidchatSDK

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.compose.ui.platform.AndroidUiDispatcher
import chatbackend.ChatBackend
import com.evdevex.bolddeskandroidchatSDK.enums.DeliveryStatus
import com.evdevex.bolddeskandroidchatSDK.viewmodel.ChatViewModel
import kotlin.coroutines.ContinuationInterceptor
import org.robolectric.Shadows.shadowOf

/** Test helper: a chat started through the SDK against the backend stand-in. */
internal fun awaitUntil(condition: () -> Boolean) {
    repeat(750) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        Thread.sleep(20)
    }
    throw AssertionError("condition not reached")
}

internal fun startBackendChat(context: Context, backend: ChatBackend, first: String = "Hello"): ChatViewModel {
    BoldDeskChatSDK.configure(context, backend.appToken, backend.start())
    if (BoldDeskChatSDK.getEmail().isNullOrBlank()) BoldDeskChatSDK.setPrefillFields(name = "Sam", email = "sam@example.com")
    val vm = BoldDeskChatSDK.getOrCreateChatViewModel(context)
    awaitUntil { vm.conversationsListResponse.value != null }
    vm.resetAndCreateNewConversation()
    vm.sendMessage(first)
    awaitUntil { vm.xmppServer.isXMPPServerConnected && vm.messages.any { it.text == first && it.deliveryStatus != DeliveryStatus.ToSent } }
    return vm
}

/** Posts [inner] (children of the message) from agent 2 to the chat's user, in its thread. */
internal fun ChatBackend.agentSays(vm: ChatViewModel, id: String, inner: String) = hub.post(agentJid(2),
    "<message xmlns='jabber:client' type='chat' to='${vm.xmppServer.userJID}' id='$id'><thread>${vm.xmppServer.conversationID}</thread>$inner</message>")

/**
 * Robolectric drops the main looper's queue between tests. When Compose's UI dispatcher had posted
 * its dispatch there, it stays "scheduled" and no later screen updates, so a UI test posts that
 * dispatch again before it starts.
 */
internal fun resumeComposeDispatcher() {
    val dispatcher = AndroidUiDispatcher.CurrentThread[ContinuationInterceptor]!!
    fun field(name: String) = AndroidUiDispatcher::class.java.getDeclaredField(name).apply { isAccessible = true }.get(dispatcher)
    (field("handler") as Handler).post(field("dispatchCallback") as Runnable)
}
