/*
 * Runs the chat view model against a ChatBackend over XMPP and checks how incoming stanzas become
 * messages and how outgoing ones are built. It covers HTML bodies with delay stamps and receipts,
 * streamed real-time text, retractions, archived history with paging, escaped sent text, and a
 * file that loses its socket. Each test starts a chat with startBackendChat, injects agent stanzas
 * with agentSays, and polls with awaitUntil because the stanzas are handled asynchronously. After
 * every test the backend is stopped and the prefill fields held by BoldDeskChatSDK are cleared, so
 * they do not carry over.
 */
package com.evdevex.bolddeskandroidchatSDK.services

import android.content.Context
import android.net.Uri
import androidx.lifecycle.viewModelScope
import androidx.test.core.app.ApplicationProvider
import chatbackend.ChatBackend
import com.evdevex.bolddeskandroidchatSDK.BoldDeskChatSDK
import com.evdevex.bolddeskandroidchatSDK.agentSays
import com.evdevex.bolddeskandroidchatSDK.awaitUntil
import com.evdevex.bolddeskandroidchatSDK.enums.DeliveryStatus
import com.evdevex.bolddeskandroidchatSDK.enums.MessageDirection
import com.evdevex.bolddeskandroidchatSDK.enums.TextFormat
import com.evdevex.bolddeskandroidchatSDK.startBackendChat
import java.io.File
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.w3c.dom.Element

/** Stanzas the XmppServer reads and writes, through a chat with the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class XmppServerTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val backend = ChatBackend(port = 0)

    @After
    fun stop() {
        backend.stop()
        BoldDeskChatSDK.clearInMemoryPrefillFields()
    }

    @Test
    fun agentHtmlReplyKeepsItsDelayStampAndIsAcknowledged() {
        val vm = startBackendChat(context, backend)
        // The body holds HTML escaped inside the XML, delay gives the send time, chatdata format
        // html marks the text as HTML, and request asks for a delivery receipt.
        backend.agentSays(vm, "h1", "<body>&lt;b&gt;Hi&lt;/b&gt;</body><delay xmlns='urn:xmpp:delay' stamp='2026-01-02T03:04:05Z'/>" +
            "<chatdata type='1' format='html' agentId='2'/><request xmlns='urn:xmpp:receipts'/>")
        // The wait also covers agentInfo, so the message is complete before its fields are read.
        awaitUntil { vm.messages.any { it.id == "h1" && it.agentInfo != null } }

        val reply = vm.messages.first { it.id == "h1" }
        // The XML parser unescapes the entities once, which leaves the HTML markup as the message
        // text.
        assertEquals("<b>Hi</b>", reply.text)
        assertEquals(TextFormat.HTML, reply.textFormat)
        // time keeps the delay stamp as sent, not the moment of arrival.
        assertEquals("2026-01-02T03:04:05Z", reply.time)
        assertEquals(MessageDirection.Received, reply.direction)
        assertEquals(DeliveryStatus.Delivered, reply.deliveryStatus)
        // the delivered receipt reached the server
        awaitUntil { backend.hub.entries(vm.xmppServer.conversationID).first { it.msgId == "h1" }.status == 2 }
    }

    @Test
    fun streamedReplyGrowsInSequenceThenIsFinalised() {
        val vm = startBackendChat(context, backend)
        // Sends one real-time text chunk for message s1: seq orders the chunks, event new opens
        // the message, and the t element carries the text that is appended.
        fun rtt(seq: Int, text: String, event: String = "") = backend.agentSays(vm, "s1",
            "<rtt xmlns='urn:xmpp:rtt:0' seq='$seq' event='$event'/><t>$text</t><chatdata type='1' agentId='2'/>")

        rtt(0, "Hel", "new")
        awaitUntil { vm.messages.any { it.id == "s1" && it.text == "Hel" } }
        rtt(2, "XX") // out of order: dropped
        // Sequence 1 follows 0, so lo is appended and the text reads Hello; the dropped sequence 2
        // leaves no trace.
        rtt(1, "lo")
        // currentSeq holds the last accepted sequence number.
        awaitUntil { vm.messages.any { it.id == "s1" && it.currentSeq == 1 } }
        assertEquals("Hello", vm.messages.single { it.id == "s1" }.text)
        assertTrue(vm.messages.single { it.id == "s1" }.isStreaming == true)

        // The final stanza with streamState 1 replaces the streamed text with its full body, turns
        // isStreaming off and sets the HTML format.
        backend.agentSays(vm, "s1", "<body>Hello there</body><chatdata type='1' format='html' streamState='1' agentId='2'/>")
        awaitUntil { vm.messages.any { it.id == "s1" && it.isStreaming == false } }
        val done = vm.messages.single { it.id == "s1" }
        assertEquals("Hello there", done.text)
        assertEquals(TextFormat.HTML, done.textFormat)
    }

    @Test
    fun retractionReplacesTheRetractedMessage() {
        val vm = startBackendChat(context, backend)
        backend.agentSays(vm, "m1", "<body>Wrong answer</body><chatdata type='1' agentId='2'/>")
        awaitUntil { vm.messages.any { it.id == "m1" } }

        // m2 retracts m1, so m1 takes m2's body and is marked retracted, and m2 never becomes a
        // message of its own.
        backend.agentSays(vm, "m2", "<retract xmlns='urn:xmpp:message-retract:1' id='m1'/><body>Message deleted</body><chatdata type='1' agentId='2'/>")
        awaitUntil { vm.messages.first { it.id == "m1" }.isRetracted == true }

        assertEquals("Message deleted", vm.messages.first { it.id == "m1" }.text)
        assertFalse(vm.messages.any { it.id == "m2" })
    }

    @Test
    fun historyIsPrependedInOrderAndPagedByArchiveId() {
        // A first chat creates the conversation. Its thread id is kept and its connection dropped,
        // so the 22 numbered messages reach the archive while no client is connected.
        val first = startBackendChat(context, backend)
        val thread = first.xmppServer.conversationID
        first.xmppServer.disconnect()
        (1..22).forEach { backend.agentSays(first, "n$it", "<body>n$it</body><chatdata type='1' agentId='2'/>") }

        // the app reopens the conversation from the list
        BoldDeskChatSDK.setPrefillFields(name = "Sam", email = "sam@example.com")
        val vm = BoldDeskChatSDK.getOrCreateChatViewModel(context)
        awaitUntil { vm.conversationsListResponse.value != null }
        vm.viewModelScope.launch { vm.openConversation(thread) }
        // Waits for the newest message and for history loading to finish before comparing.
        awaitUntil { vm.messages.any { it.text == "n22" } && !vm.isLoadingHistory.value }
        val archive = backend.hub.entries(thread)
        // The first page holds the last 20 archive entries in archive order, so with 22 numbered
        // messages plus the earlier entries, the older ones are left for the next page.
        assertEquals(archive.takeLast(20).map { it.archiveId }, vm.messages.map { it.archiveId })

        // Paging back uses the oldest shown archive id as the cursor, and the older entries are
        // put in front of the shown ones.
        vm.loadMoreArchivedMessages(vm.messages.first().archiveId!!)
        awaitUntil { vm.messages.size == archive.size && !vm.isLoadingHistory.value }
        assertEquals(archive.map { it.msgId }, vm.messages.map { it.id })
        // Entries that do not start with n are filtered out, and the 22 numbered messages must
        // read in the order they were sent.
        assertEquals((1..22).map { "n$it" }, vm.messages.map { it.text }.filter { it!!.startsWith("n") })
    }

    @Test
    fun sentTextGoesOutEscapedInItsThreadAndTheServerReceiptMarksItSent() {
        val vm = startBackendChat(context, backend)
        // The text holds each XML special character, so it must be escaped on the way out and read
        // back unchanged.
        val text = "1 < 2 & \"3\" > 0"

        vm.sendMessage(text)
        // The message turns Sent once the server acknowledges it.
        awaitUntil { vm.messages.any { it.text == text && it.deliveryStatus == DeliveryStatus.Sent } }

        // The backend stores the parsed stanza, so finding a body equal to the original text shows
        // it was escaped and parsed back intact.
        val stanza = backend.hub.entries(vm.xmppServer.conversationID).single { backend.hub.childText(it.xml, "body") == text }.xml
        val chatData = stanza.getElementsByTagName("chatdata").item(0) as Element
        // The stanza id is the id of the message in the list, the thread is the conversation id,
        // and chatdata carries type 1 and the requester id.
        assertEquals(vm.messages.first { it.text == text }.id, stanza.getAttribute("id"))
        assertEquals(vm.xmppServer.conversationID, backend.hub.childText(stanza, "thread"))
        assertEquals("1", chatData.getAttribute("type"))
        assertEquals(vm.xmppServer.requesterId, chatData.getAttribute("requesterId"))
        // A single receipt request goes with the sent text.
        assertEquals(1, stanza.getElementsByTagName("request").length)
    }

    @Test
    fun aFileWhoseStanzaFindsNoSocketIsMarkedNotSent() {
        val vm = startBackendChat(context, backend)
        // Writes a small file into the cache and sends it; the file's message is the last one in
        // the list.
        vm.sendFile(Uri.fromFile(File(context.cacheDir, "receipt.pdf").apply { writeText("paid") }))
        val id = vm.messages.last().id
        vm.xmppServer.disconnect() // the socket is being rebuilt (the chat reopened) while the file uploads

        // With the connection gone before the file stanza goes out, the message must end as
        // NotSent.
        awaitUntil { vm.messages.first { it.id == id }.deliveryStatus == DeliveryStatus.NotSent }
    }
}
