/*
 * Runs whole chats through ChatViewModel against a ChatBackend, configured with the backend's app
 * token and address. Agent messages, archive loads, list refreshes, server closes and blocks are
 * then driven through the backend's hub and HTTP endpoints. openNewChat prepares a view model with
 * prefill fields and an empty new conversation. startChat also sends a first message and waits
 * until XMPP is connected and that message has left ToSent, and most tests build on it. Delivery
 * is asynchronous, so most checks poll with awaitUntil.
 */
package com.evdevex.bolddeskandroidchatSDK.viewmodel

import android.content.Context
import android.net.Uri
import androidx.lifecycle.viewModelScope
import androidx.test.core.app.ApplicationProvider
import chatbackend.ChatBackend
import com.evdevex.bolddeskandroidchatSDK.BoldDeskChatSDK
import com.evdevex.bolddeskandroidchatSDK.awaitUntil
import com.evdevex.bolddeskandroidchatSDK.MainActivity
import com.evdevex.bolddeskandroidchatSDK.agentSays
import com.evdevex.bolddeskandroidchatSDK.resumeComposeDispatcher
import com.evdevex.bolddeskandroidchatSDK.enums.ActionButtonType
import com.evdevex.bolddeskandroidchatSDK.enums.DeliveryStatus
import com.evdevex.bolddeskandroidchatSDK.enums.UserType
import com.evdevex.bolddeskandroidchatSDK.models.ActionItem
import com.evdevex.bolddeskandroidchatSDK.services.WidgetStorageManager
import com.google.gson.JsonParser
import java.io.File
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import com.evdevex.bolddeskandroidchatSDK.enums.NotificationType

/** A chat through the view model against the backend stand-in: REST to start it, XMPP to talk. */
@RunWith(RobolectricTestRunner::class)
class ChatRoundTripTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val backend = ChatBackend(port = 0)

    @After
    fun stop() = backend.stop()

    /**
     * Configures the SDK, sets prefill name and email, waits for the first conversation list, then
     * resets to an empty new conversation; nothing is sent yet.
     */
    private fun openNewChat(): ChatViewModel {
        BoldDeskChatSDK.configure(context, backend.appToken, backend.start())
        BoldDeskChatSDK.setPrefillFields(name = "Sam", email = "sam@example.com")
        val vm = BoldDeskChatSDK.getOrCreateChatViewModel(context)
        awaitUntil { vm.conversationsListResponse.value != null }
        vm.resetAndCreateNewConversation()
        return vm
    }

    private fun startChat(): ChatViewModel {
        val vm = openNewChat()
        vm.sendMessage("Where is my order?")
        // Once connected and past ToSent, the first message has been handed over, and
        // conversationID can be used for the stanzas the tests post.
        awaitUntil { vm.xmppServer.isXMPPServerConnected && vm.messages.any { it.text == "Where is my order?" && it.deliveryStatus != DeliveryStatus.ToSent } }
        return vm
    }

    @Test
    fun firstMessageStartsTheChatAndTheAgentsReplyArrives() {
        val vm = startChat()
        val thread = vm.xmppServer.conversationID
        // Posts a full agent stanza from agent 2's JID to the user's JID in the conversation's
        // thread, with a receipt request.
        backend.hub.post(backend.agentJid(2), "<message xmlns='jabber:client' type='chat' to='${vm.xmppServer.userJID}' id='r1'>" +
            "<body>It ships today</body><thread>$thread</thread><chatdata type='1' format='none' agentId='2'/>" +
            "<request xmlns='urn:xmpp:receipts'/></message>")
        awaitUntil { vm.messages.any { it.id == "r1" && it.agentInfo != null } }

        val reply = vm.messages.first { it.id == "r1" }
        assertEquals(UserType.Agent, reply.userType)
        assertEquals("It ships today", reply.text)
        // Agent id 2 in chatdata resolves to the display name the backend holds for that agent.
        assertEquals("Alice Agent", vm.lastMsgAgentInfo.value?.displayName)
        // the new conversation is in the list
        awaitUntil { vm.conversationsListResponse.value!!.conversationList.any { it.conversationId == thread } }
        // the welcome message shown before the conversation existed is archived under the same id
        assertEquals(1, vm.messages.count { it.text == "Hi! How can we help you today?" })
        // The first message appears once, so it is not doubled when the conversation's archive
        // comes back.
        assertEquals(1, vm.messages.count { it.text == "Where is my order?" })
        // The requester name stored on the server conversation comes from the prefill fields.
        assertEquals("Sam", backend.conversations.getValue(thread).requester.name)
        // The XMPP auth token is saved to widget storage under the token key.
        assertEquals(vm.xmppServer.authToken, WidgetStorageManager.getSetting(context, "token"))
        // Once the chat has started, the privacy notice is no longer shown.
        assertFalse(vm.canShowPrivacyPolicyNotice.value)
    }

    @Test
    fun aPickedFileIsUploadedAndSentToTheConversation() {
        val vm = startChat()
        // Writes a small file into the cache directory to send.
        val file = File(context.cacheDir, "receipt.pdf").apply { writeText("paid") }

        vm.sendFile(Uri.fromFile(file))
        val id = vm.messages.last().id
        // When the message leaves Uploading, it carries the uploaded file.
        awaitUntil { vm.messages.first { it.id == id }.deliveryStatus != DeliveryStatus.Uploading }

        val sent = vm.messages.first { it.id == id }.IFiles!!.single()
        assertEquals("receipt.pdf", sent.name)
        // The file URL points at the backend's attachment download route.
        assertTrue(sent.url.startsWith(backend.baseUrl + "/chatsdk-api/v1/attachment/download/"))
        // The file also goes to the conversation as a stanza whose name child is the file name.
        awaitUntil { backend.hub.entries(vm.xmppServer.conversationID).any { backend.hub.childText(it.xml, "name") == "receipt.pdf" } }
    }

    @Test
    fun aSuggestionStartsTheChatAndComesBackFromTheArchive() {
        val vm = openNewChat()

        // A suggestion with the label Track my order and the value track; the value, not the
        // label, becomes the customer's message.
        vm.sendActionButton(ActionItem(1, "Track my order", "track"), ActionButtonType.suggestion)
        awaitUntil { vm.messages.any { it.text == "track" && it.userType == UserType.Customer } }

        // Sending the suggestion created a conversation on the backend under the id the XMPP
        // service now holds.
        assertTrue(backend.conversations.containsKey(vm.xmppServer.conversationID))
        // The live copy and the copy that comes back from the archive count as one message.
        assertEquals(1, vm.messages.count { it.text == "track" })
    }

    @Test
    fun theListIsLoadedAfreshOnEachOpeningAndOnlyLiveMessagesChangeItsPreviews() {
        val vm = startChat()
        val thread = vm.xmppServer.conversationID
        // Finds this conversation's row in the latest list, or returns null while it is missing.
        fun row() = vm.conversationsListResponse.value!!.conversationList.firstOrNull { it.conversationId == thread }
        awaitUntil { row() != null }
        backend.agentSays(vm, "r1", "<body>It ships today</body><chatdata type='1' format='none' agentId='2'/>")
        // A live agent message updates the row's last-message preview and its assigned agent.
        awaitUntil { row()!!.lastMessage?.message?.contains("It ships today") == true && row()!!.assignedAgent?.displayName == "Alice Agent" }

        // An archive load must leave the row's preview as the live message set it.
        vm.loadMoreArchivedMessages("")
        awaitUntil { !vm.isLoadingHistory.value }
        assertTrue(row()!!.lastMessage!!.message!!.contains("It ships today"))

        // a conversation started elsewhere shows when the list is opened again
        val body = """{"widgetId":"${backend.widgetId}","requesterId":"${vm.xmppServer.requesterId}","requesterMessage":{"message":"From the web"}}"""
        // Posts the start request for this widget and requester, then reads the new conversation's
        // guid from the reply.
        val started = OkHttpClient().newCall(Request.Builder().url("${backend.baseUrl}/chatsdk-api/v1/conversations")
            .post(body.toRequestBody("application/json".toMediaType())).build()).execute().use { JsonParser.parseString(it.body!!.string()).asJsonObject["guid"].asString }
        resumeComposeDispatcher()
        // Building and starting MainActivity reloads the list, which must now include the
        // conversation started outside the view model.
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup()
        awaitUntil { vm.conversationsListResponse.value!!.conversationList.any { it.conversationId == started } }
        // Tears the activity down so it does not outlive the test.
        screen.pause().stop().destroy()
        awaitUntil { true }
    }

    @Test
    fun aServerCloseShowsTheBannerUntilTheChatIsBackWithItsBox() {
        val vm = startChat()
        // The backend closes the user's XMPP stream from the server side.
        backend.hub.close(vm.xmppServer.userJID)
        awaitUntil { vm.notificationState.value == NotificationType.ServerDisconnected }
        vm.sendMessage("Still there?")
        // With no connection, the message is NotSent right after sendMessage returns, without any
        // wait.
        assertEquals(DeliveryStatus.NotSent, vm.messages.last().deliveryStatus)

        // reopened, the conversation connects and the banner goes
        vm.viewModelScope.launch { vm.openConversation(vm.xmppServer.conversationID) }
        // Waits until the banner is gone and the reopened chat's history has loaded.
        awaitUntil { vm.notificationState.value == null && vm.messages.isNotEmpty() && !vm.isLoadingHistory.value }
        // closed again: Retry brings back the box, and what is sent then goes out
        backend.hub.close(vm.xmppServer.userJID)
        // This second close shows the banner and also hides the message box, shown by
        // canShowMsgFooter.
        awaitUntil { vm.notificationState.value == NotificationType.ServerDisconnected && !vm.canShowMsgFooter.value }
        // retryConnection reconnects and brings the box back.
        vm.retryConnection()
        awaitUntil { vm.canShowMsgFooter.value }
        vm.sendMessage("Back again")
        // The message sent after the retry reaches Sent, so the new connection carries it.
        awaitUntil { vm.messages.single { it.text == "Back again" }.deliveryStatus == DeliveryStatus.Sent }
    }

    @Test
    fun aRequesterBlockedByAnAgentSeesAccessDeniedWithoutTheBox() {
        val vm = startChat()
        // The conversation is reopened so the box is showing before the block.
        vm.viewModelScope.launch { vm.openConversation(vm.xmppServer.conversationID) }
        awaitUntil { vm.canShowMsgFooter.value }
        // Blocks the requester through the agent API, authorised with agent 2's token.
        val block = Request.Builder().url("${backend.baseUrl}/agent-api/v1/requesters/${vm.xmppServer.requesterId}/block")
            .header("Authorization", "Bearer ${backend.agentToken(2)}").post("".toRequestBody()).build()
        OkHttpClient().newCall(block).execute().close()

        // The block reaches the client as an AccessDenied notice, and the box is hidden.
        awaitUntil { vm.notificationState.value == NotificationType.AccessDenied && !vm.canShowMsgFooter.value }
    }
}
