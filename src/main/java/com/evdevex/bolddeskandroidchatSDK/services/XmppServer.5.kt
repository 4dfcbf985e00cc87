/*
 * Builds XMPP chat stanzas as text, sends them over an OkHttp WebSocket, and reads attachment and
 * stream-error data from parsed incoming stanzas. Each send method gets the recipient JID from
 * chatViewModel.widgetConfig and stamps the stanza with userJID and conversationID. Those lateinit
 * fields must be set before any send, or reading them throws. Incoming attachments become IFile
 * objects, and inline img references in the text are rewritten to download URLs. Receipts flow
 * from bulkSendDeliveryStatus into one combined delivered receipt, followed by a seen receipt for
 * each message while the chat screen is open.
 */
package com.evdevex.bolddeskandroidchatSDK.services

import com.evdevex.bolddeskandroidchatSDK.BoldDeskChatSDK
import com.evdevex.bolddeskandroidchatSDK.enums.ChatAppID
import com.evdevex.bolddeskandroidchatSDK.enums.CloseChatSessionsReasonEnum
import com.evdevex.bolddeskandroidchatSDK.enums.DeliveryStatus
import com.evdevex.bolddeskandroidchatSDK.enums.MessageType
import com.evdevex.bolddeskandroidchatSDK.enums.UserType
import com.evdevex.bolddeskandroidchatSDK.models.IFile
import com.evdevex.bolddeskandroidchatSDK.models.Message
import com.evdevex.bolddeskandroidchatSDK.viewmodel.ChatViewModel
import java.util.ArrayList
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.WebSocket
import org.w3c.dom.Element

class XmppServer {
    /**
     * Used as the from address of every outgoing stanza; reading it before assignment throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var userJID: String
    lateinit var chatViewModel: ChatViewModel
    private lateinit var conversationID: String
    /**
     * Coroutine scope in which the per-message seen receipts are launched on the Main dispatcher.
     */
    private lateinit var scope: CoroutineScope
    /**
     * Every send goes through a safe call, so while this is null, stanzas are dropped without any
     * error.
     */
    private var webSocket: WebSocket? = null
    /**
     * Written into the chatdata element of attachment stanzas.
     */
    private lateinit var requesterId: String

    fun sendFileStanza(
        fileName: String,
        fileSize: Long,
        mediaType: String,
        fileToken: String,
        messageType: MessageType,
        disposition: String,
        messageId: String,
        cid: String
    ) {
        val toJID = chatViewModel.widgetConfig?.toJid
        // With no recipient JID configured, neither the forwarded copy nor the original stanza is
        // sent.
        if (toJID.isNullOrEmpty()) return

        // Only the file metadata values pass through xmlEscape; the JIDs, message id, thread and
        // requesterId are interpolated as they are.
        val attachmentMessageBody =
            """
        <message from="${userJID}" id="${messageId}" to="${toJID}" type="chat" xmlns="jabber:client">
            <attachments xmlns="https://www.bolddesk.com/attachments">
                < file disposition="${xmlEscape(disposition)}" xmlns="https://www.bolddesk.com/attachments">
                    <media-type>${xmlEscape(mediaType)}</media-type>
                    <name>${xmlEscape(fileName)}</name>
                    <size>${fileSize}</size>
                    <source-id>${xmlEscape(cid)}</source-id>
                    <target>${xmlEscape(fileToken)}</target>
                < /file>
            </attachments>
            <store xmlns="urn:xmpp:hints"/>
            <thread>${conversationID}</thread>
            <chatdata type="${messageType.value}" xmlns="https://www.bolddesk.com/chat-data" requesterId="${requesterId}"/>
            <request xmlns="urn:xmpp:receipts"/>
        </message>
    """.trimIndent()

        // Embeds the complete attachment stanza inside a forwarded element addressed from and to
        // the user's own JID; this copy is sent before the stanza to the recipient.
        val attachmentForwardedMessageBody =
            """
        <message from="${userJID}" to="${userJID}" type="chat" xmlns="jabber:client">
            <forwarded xmlns="urn:xmpp:forward:0">
                $attachmentMessageBody
            </forwarded>
        </message>
    """.trimIndent()

        // Send forwarded stanza to ourselves
        webSocket?.send(attachmentForwardedMessageBody)

        // Send actual stanza to recipient
        webSocket?.send(attachmentMessageBody)
    }

    /**
     * Mutates and returns the same message instance. Only the first attachments element is read,
     * and without one the message ends with an empty iFiles list.
     */
    private fun getFilesFromStanza(root: Element, message: Message): Message {
        val allAttachments = mutableListOf<IFile>()
        message.iFiles = ArrayList()

        // Attachments processing
        (root.getElementsByTagName("attachments").item(0) as? Element)?.let { attachmentsElement ->
            val filesNode = attachmentsElement.getElementsByTagName("file")
            for (i in 0 until filesNode.length) {
                val fileElement = filesNode.item(i) as? Element ?: continue
                // Missing child elements fall back to an empty string, and a missing or
                // non-numeric size becomes 0.
                val fileDisposition = fileElement.getAttribute("disposition") ?: ""
                val fileMediaType = fileElement.getElementsByTagName("media-type")
                    .item(0)?.textContent ?: ""
                val fileName = fileElement.getElementsByTagName("name")
                    .item(0)?.textContent ?: ""
                val fileSize = fileElement.getElementsByTagName("size")
                    .item(0)?.textContent?.toLongOrNull() ?: 0L
                // The "cid:" prefix is stripped so cID holds the bare id; the img matching below
                // adds the prefix back when comparing.
                val fileCid = fileElement.getElementsByTagName("source-id")
                    .item(0)?.textContent?.removePrefix("cid:") ?: ""
                val fileTarget = fileElement.getElementsByTagName("target")
                    .item(0)?.textContent ?: ""

                // Construct file URL
                val fileUrl = if (fileTarget.isNotEmpty()) {
                    // For example, a target of t1 with disposition inline gives api +
                    // "attachment/inline/t1". Any other disposition, including an empty one, gives
                    // "attachment/download/t1". An empty target leaves the URL empty.
                    chatViewModel.widgetConfig?.api +
                            "attachment/" +
                            (if (fileDisposition == "inline") "inline" else "download") +
                            "/$fileTarget"
                } else ""

                // Set the cid for the file
                val file = IFile(
                    fileUrl,
                    fileSize,
                    fileName,
                    fileMediaType,
                    fileDisposition
                )
                file.cID = fileCid

                allAttachments.add(file)
            }

            // Replace img tags in messageText with corresponding URLs and add name attribute
            val imgRegex = "<img[^>]+src=['\"]([^'\"]+)['\"][^>]*>".toRegex()
            message.text?.let { text ->
                imgRegex.findAll(text).forEach { match ->
                    val cidInMessage = match.groups[1]?.value
                    cidInMessage?.let { cid ->
                        allAttachments.find { "cid:${it.cID}" == cid }?.let { fileObj ->
                            val imgTag = match.value
                            val newImgTag = imgTag
                                .replace("cid:${fileObj.cID}", fileObj.url, ignoreCase = false)
                                .replace(">", " name=\"${fileObj.name}\">", ignoreCase = false)
                            // Replaces every occurrence of this exact tag text in the message, not
                            // only the matched position.
                            message.text = message.text!!.replace(
                                imgTag,
                                newImgTag,
                                ignoreCase = false
                            )
                            // Removing the file keeps an inline image out of iFiles. A later img
                            // with the same cid then finds no file and is left unchanged.
                            allAttachments.remove(fileObj)
                        }
                    }
                }
            }
        }

        // Assign the remaining files to message's iFiles list
        message.iFiles = allAttachments

        return message
    }

    /**
     * Marks the user as blocked and the chat inactive when a stream error reports the Blocked or
     * Deleted close reason.
     */
    private fun streamErrorHandler(root: Element) {
        val hasConflict = root.getElementsByTagName("conflict").length > 0
        val errorText = root.getElementsByTagName("text").item(0)?.textContent?.trim()

        // Both a conflict element and non-blank text are required; a conflict with other text
        // changes nothing.
        if (hasConflict && !errorText.isNullOrEmpty()) {
            if (errorText == CloseChatSessionsReasonEnum.Blocked.value ||
                errorText == CloseChatSessionsReasonEnum.Deleted.value
            ) {
                chatViewModel.isUserBlocked.value = true
                chatViewModel.isActive.value = false
            }
        }
    }

    /**
     * ids can be a single id or a comma-joined list. cID, when given, replaces conversationID as
     * the thread.
     */
    fun sendDeliveredStatus(ids: String?, cID: String? = null) {
        val toJid = chatViewModel.widgetConfig?.toJid ?: return

        // Each receipt stanza gets a fresh random id that is independent of the acknowledged
        // message ids.
        val messageId = UUID.randomUUID()

        // Build the message body
        val messageBody =
            """
        <message id="${messageId}" to="${toJid}" from="${userJID}" type="chat">
            <received xmlns="urn:xmpp:receipts" ids="${ids}" status="${DeliveryStatus.Delivered.value}" caid="${ChatAppID.ChatWidget.value}" />
            <thread>${cID ?: conversationID}</thread>
        </message>
    """.trimIndent()

        webSocket?.send(messageBody)
    }

    private fun sendSeenStatus(ids: String) {
        // Checked here as well as by the caller, so a seen receipt is never sent while the chat
        // screen is inactive.
        val isChatOpen = BoldDeskChatSDK.currentScreenState.isChatScreenActive()
        if (!isChatOpen) return

        val toJid = chatViewModel.widgetConfig?.toJid ?: return

        // Generate a unique message id
        val messageId = UUID.randomUUID()

        // Build the message body
        val messageBody = """
        <message id="${messageId}" to="${toJid}" from="${userJID}" type="chat">
            <received xmlns="urn:xmpp:receipts" ids="${ids}" status="${DeliveryStatus.Seen.value}" caid="${ChatAppID.ChatWidget.value}" />
            <thread>${conversationID}</thread>
        </message>
    """.trimIndent()

        webSocket?.send(messageBody)
    }

    private fun bulkSendDeliveryStatus() {
        // Gather undelivered messages
        val undeliveredMsgs = chatViewModel.messages.filter {
            // Selects agent messages that requested a receipt and are neither Delivered nor Seen
            // yet.
            it.userType == UserType.Agent && it.isReceiptRequested == true &&
                    it.deliveryStatus != DeliveryStatus.Delivered &&
                    it.deliveryStatus != DeliveryStatus.Seen
        }

        if (undeliveredMsgs.isEmpty()) return

        // Get all IDs
        val messageIds = undeliveredMsgs
            .mapNotNull { it.id }
            .filter { it.isNotEmpty() }

        // Messages with a null or empty id are skipped; if none remain, no receipt is sent.
        if (messageIds.isEmpty()) return

        // For example, ids a and b become "a,b" and are acknowledged in one delivered stanza.
        val idsString = messageIds.joinToString(",")

        // Send XMPP receipt for Delivered status
        sendDeliveredStatus(idsString)

        // Seen receipts go out one stanza per id, queued after the delivered stanza, and the
        // screen state is re-checked for each id.
        scope.launch(Dispatchers.Main) {
            messageIds.forEach { messageId ->
                // Send seen receipt while the chat screen is open
                if (BoldDeskChatSDK.currentScreenState.isChatScreenActive()) {
                    sendSeenStatus(messageId)
                }
            }
        }
    }

}
