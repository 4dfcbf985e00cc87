/*
 * Runs chat workflows against an in-process ChatBackend. startBackendChat opens a conversation and
 * agentSays pushes agent stanzas into it. The tests then act through the view model and read what
 * reached the backend from hub.entries for the conversation thread. Form blocks arrive as
 * jabber:x:data forms with a chatdata element. Each answer is expected back as a stanza whose
 * fieldvalues element carries the form message's id in formMsgId. @After stops the backend and
 * clears the ticket callback and the in-memory prefill fields, which live on the BoldDeskChatSDK
 * object and would otherwise carry into the next test.
 */
package com.evdevex.bolddeskandroidchatSDK.viewmodel

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import chatbackend.ChatBackend
import com.evdevex.bolddeskandroidchatSDK.BoldDeskChatSDK
import com.evdevex.bolddeskandroidchatSDK.agentSays
import com.evdevex.bolddeskandroidchatSDK.awaitUntil
import com.evdevex.bolddeskandroidchatSDK.models.DropdownItemModel
import com.evdevex.bolddeskandroidchatSDK.startBackendChat
import com.evdevex.bolddeskandroidchatSDK.view.AIResponseOptionHandler
import com.evdevex.bolddeskandroidchatSDK.view.ContactFormButtonAction
import com.evdevex.bolddeskmobileSDK.BoldDeskSupportSDK
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.w3c.dom.Element
import java.io.File
import com.evdevex.bolddeskandroidchatSDK.enums.NotificationType

/** Workflow blocks and transcripts in a chat with the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class ChatWorkflowBlocksTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * Port 0 lets the backend pick any free port.
     */
    private val backend = ChatBackend(port = 0)

    @After
    fun stop() {
        backend.stop()
        BoldDeskChatSDK.onTicketCreatedEventCallback = null
        BoldDeskChatSDK.clearInMemoryPrefillFields()
    }

    /**
     * Sends a form as an agent, with chatdata type 4, mod 1, workflow w9 and rule r3. It then
     * waits until the view model holds a message with that id and parsed formDetails, and returns
     * that message. extra is placed inside the x element after the field.
     */
    private fun form(vm: ChatViewModel, id: String, field: String, extra: String = "") = backend.agentSays(vm, id,
        "<x xmlns='jabber:x:data' type='form'>$field$extra</x><chatdata type='4' mod='1' workflowId='w9' ruleId='r3' agentId='2'/>")
        .let { awaitUntil { vm.messages.any { it.id == id && it.formDetails != null } }; vm.messages.first { it.id == id } }

    @Test
    fun pickerAnswerGoesToTheServerAsTheFormsFieldValue() {
        val vm = startBackendChat(context, backend)
        // A list-single field whose option labels differ from their values, so the test can tell
        // which of the two is sent.
        val msg = form(vm, "f1", "<field var='city' type='list-single'><chatfielddata type='4'/><desc>Pick a city</desc>" +
            "<option label='Oslo'><value>osl</value></option><option label='Rome'><value>rom</value></option></field>")
        val fd = msg.formDetails!!
        assertEquals(listOf("Oslo", "Rome"), fd.options!!.map { it.displayName })

        // Picks Rome, the second option.
        vm.submitWorkflowForm(fd, msg, "", listOf(fd.options!![1]))
        val thread = vm.xmppServer.conversationID
        // Waits for the first stanza in the thread that carries fieldvalues.
        awaitUntil { backend.hub.entries(thread).any { it.xml.getElementsByTagName("fieldvalues").length > 0 } }

        val stanza = backend.hub.entries(thread).first { it.xml.getElementsByTagName("fieldvalues").length > 0 }.xml
        val chatData = stanza.getElementsByTagName("chatdata").item(0) as Element
        assertEquals("f1", (stanza.getElementsByTagName("fieldvalues").item(0) as Element).getAttribute("formMsgId"))
        // The option's value rom is sent, not its label.
        assertEquals("rom", backend.hub.childText(stanza, "value"))
        // The answer goes out as chatdata type 17 with mod 1 and keeps the form's workflow and
        // rule ids.
        assertEquals(listOf("17", "1", "w9", "r3"), listOf("type", "mod", "workflowId", "ruleId").map { chatData.getAttribute(it) })
        assertTrue(vm.messages.first { it.id == "f1" }.formDetails!!.isSubmitted == true)
        // The user's own message for the answer shows the label Rome. It is found by the id of the
        // outgoing stanza.
        assertEquals("Rome", vm.messages.last { it.id == stanza.getAttribute("id") }.text)
    }

    @Test
    fun textAndFileBlocksAreAnsweredAsTheirFormsFieldValues() {
        val vm = startBackendChat(context, backend)
        val thread = vm.xmppServer.conversationID
        // The answer stanza for the given form, matched on formMsgId, or null while none has
        // arrived.
        fun answerTo(formId: String) = backend.hub.entries(thread).map { it.xml }.firstOrNull {
            (it.getElementsByTagName("fieldvalues").item(0) as Element?)?.getAttribute("formMsgId") == formId
        }
        form(vm, "t1", "<field var='order' type='text-single'><chatfielddata type='5'/><desc>Your order number?</desc></field>")

        // A plain message sent while a text block (chatfielddata type 5) is open is expected to go
        // out as that form's answer.
        vm.sendMessage("A-42")
        awaitUntil { answerTo("t1") != null }
        assertEquals("A-42", backend.hub.childText(answerTo("t1")!!, "value"))

        // chatfielddata type 32 marks a file block.
        val fileForm = form(vm, "u1", "<field var='proof' type='text-single'><chatfielddata type='32'/><desc>Upload the receipt</desc></field>")
        // The file is written to the cache directory first so that the Uri points at real content.
        vm.sendFile(Uri.fromFile(File(context.cacheDir, "receipt.pdf").apply { writeText("paid") }), fileForm)
        awaitUntil { answerTo("u1") != null }
        val stanza = answerTo("u1")!!
        assertEquals("receipt.pdf", backend.hub.childText(stanza, "name"))
        // The answer's value and target are expected to carry the same text.
        assertEquals(backend.hub.childText(stanza, "value"), backend.hub.childText(stanza, "target"))
        assertTrue(vm.messages.first { it.id == "u1" }.formDetails!!.isSubmitted == true)
    }

    @Test
    fun contactUsOpensTicketCreationAndTheTicketIsReported() {
        val vm = startBackendChat(context, backend)
        // The contactform element (id 12, fileopt 1) is expected to become formIds [12] and
        // fileUploadOption 1 in the ticket configuration.
        val fd = form(vm, "cf", "<field var='contact' type='text-single'><chatfielddata type='30'/><desc>Reach us</desc></field>",
            "<contactform id='12' btntxt='Contact us' fileopt='1'/>").formDetails!!
        var hostSaw: Any? = null
        // Captures whatever the SDK reports to the host app when a ticket is created.
        BoldDeskChatSDK.onTicketCreatedEventCallback = { hostSaw = it }

        // Invokes the action with the dropdown item, as a button press would.
        ContactFormButtonAction(vm, fd, context)(DropdownItemModel(displayName = "Contact us", id = "1"))
        awaitUntil { vm.hasTicketCreated.value }

        assertEquals(listOf(12), vm.ticketConfiguration.value!!["formIds"])
        assertEquals(1, vm.ticketConfiguration.value!!["fileUploadOption"])
        assertEquals(BoldDeskSupportSDK.createdTicketId, hostSaw)
    }

    @Test
    fun aiOptionGoesOutAsFieldValueAndContactUsEndsTheChatWithATicket() {
        val vm = startBackendChat(context, backend)
        val thread = vm.xmppServer.conversationID
        // An AI response form with mod 3, whose options carry the values 1 and 3.
        backend.agentSays(vm, "ai1", "<body>Did that help?</body><x xmlns='jabber:x:data' type='form'><field var='aiResponse' type='list-single'>" +
            "<option label='That helped'><value>1</value></option><option label='Contact us'><value>3</value></option></field></x><chatdata type='4' mod='3' agentId='2'/>")
        awaitUntil { vm.messages.any { it.id == "ai1" && it.formDetails?.options != null } }
        val msg = vm.messages.first { it.id == "ai1" }
        val (helped, contactUs) = msg.formDetails!!.options!!

        AIResponseOptionHandler(vm, msg.formDetails!!, context, msg)(helped)
        awaitUntil { backend.hub.entries(thread).any { it.xml.getElementsByTagName("fieldvalues").length > 0 } }
        val stanza = backend.hub.entries(thread).first { it.xml.getElementsByTagName("fieldvalues").length > 0 }.xml
        assertEquals("1", backend.hub.childText(stanza, "value"))
        // The answer keeps mod 3 from the AI form.
        assertEquals("3", (stanza.getElementsByTagName("chatdata").item(0) as Element).getAttribute("mod"))

        AIResponseOptionHandler(vm, msg.formDetails!!, context, msg)(contactUs)
        // Choosing Contact us is expected both to create a ticket and to close the conversation on
        // the backend.
        awaitUntil { vm.hasTicketCreated.value && !backend.conversations.getValue(thread).isOpen }
    }

    @Test
    fun offlineFormShowsTheOfflineMessageThenTheCreatedTicket() {
        // With no agent available and none connected over XMPP, the backend reports itself
        // offline.
        backend.agents.forEach { it.addProperty("available", false) }
        // backend.start() returns the base URL that is passed as the brand URL.
        BoldDeskChatSDK.configure(context, backend.appToken, backend.start())
        val vm = BoldDeskChatSDK.getOrCreateChatViewModel(context)
        awaitUntil { vm.conversationsListResponse.value != null }
        assertTrue(vm.isOfflineAndAiNotEnabled())

        vm.showOfflineForm()
        // The offline message is expected to be the only message, and the ticket configuration is
        // flagged as an offline form.
        assertEquals(vm.widgetConfig!!.settings.offlineSettings.offlineMessage, vm.messages.single().text)
        assertEquals(true, vm.ticketConfiguration.value!!["isOfflineForm"])
        BoldDeskSupportSDK.showCreateTicket(context)
        awaitUntil { vm.showOfflineMessage.value }
        // After the ticket is created, its id is expected as a string in offlineTicketId.
        assertEquals(BoldDeskSupportSDK.createdTicketId.toString(), vm.offlineTicketId.value)
    }

    @Test
    fun transcriptIsEmailedAndDownloadedThenEndChatClosesTheChat() {
        val vm = startBackendChat(context, backend, "Need a copy")

        vm.sendEmailTranscript()
        awaitUntil { vm.notificationState.value == NotificationType.EmailTranscriptSuccess }
        // The transcript goes to the SDK's email and contains the chat's first message.
        assertEquals(BoldDeskChatSDK.getEmail(), backend.sentEmails.single().first)
        assertTrue(backend.sentEmails.single().second.contains("Need a copy"))

        vm.downloadTranscript()
        awaitUntil { vm.notificationState.value == NotificationType.DownloadTranscript }
        // Robolectric's shadow DownloadManager records enqueued requests, so the download is
        // checked without fetching anything.
        val downloads = shadowOf(context.getSystemService(DownloadManager::class.java))
        assertEquals(1, downloads.requestCount)
        val request = shadowOf(downloads.getRequest(0))
        val thread = vm.xmppServer.conversationID
        // The URL is built from the base URL, the conversation id, the app token as widgetId and
        // the requester id.
        assertEquals("${backend.baseUrl}/chatwidget-api/v1/conversations/$thread/download_transcript?widgetId=${backend.appToken}" +
            "&requesterId=${vm.xmppServer.requesterId}", request.uri.toString())
        assertEquals("transcript-$thread.txt", request.destination.lastPathSegment)

        vm.handleEndChat()
        awaitUntil { vm.isConvClosed.value }
        assertFalse(vm.canShowMsgFooter.value)
    }
}
