/*
 * Turns incoming real-time-text XMPP message stanzas into live chat bubbles for the active
 * conversation. Each stanza must carry a thread matching conversationID. Its text fragments are
 * appended to a per-message streaming context kept by ChatViewModel, but only when sequence
 * numbers arrive in order. The accumulated text is then written into the view model's messages
 * list on the Main dispatcher, either by replacing the existing bubble or by adding a new one. For
 * a new agent message, agent details are fetched in a separate coroutine and attached to the
 * message afterwards.
 */
package com.evdevex.bolddeskandroidchatSDK.services

import com.evdevex.bolddeskandroidchatSDK.common.ErrorLog
import com.evdevex.bolddeskandroidchatSDK.common.getChatMessageTime
import com.evdevex.bolddeskandroidchatSDK.enums.DeliveryStatus
import com.evdevex.bolddeskandroidchatSDK.enums.MessageDirection
import com.evdevex.bolddeskandroidchatSDK.enums.MessageType
import com.evdevex.bolddeskandroidchatSDK.enums.TextFormat
import com.evdevex.bolddeskandroidchatSDK.enums.UserType
import com.evdevex.bolddeskandroidchatSDK.models.Message
import com.evdevex.bolddeskandroidchatSDK.viewmodel.ChatViewModel
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.w3c.dom.Element

/**
 * Every change to chatViewModel.messages is launched in scope on Dispatchers.Main, so the calling
 * thread only parses the stanza and updates the streaming context.
 */
class XmppServer(
    private val chatViewModel: ChatViewModel,
    private val scope: CoroutineScope
) {
    /**
     * Must be set to the active conversation's thread id before stanzas arrive; any stanza whose
     * thread text differs is dropped without effect.
     */
    var conversationID = ""

    /**
     * Processes incoming RTT (Real-Time Text) stanzas and updates the chat UI in real-time.
     *
     * Process:
     * 1. Validates the thread ID matches current conversation
     * 2. Extracts RTT metadata (sequence number, event type, message ID)
     * 3. Accumulates text content from <t> elements
     * 4. Updates or creates the streaming message UI
     * 5. Hides the AI agent thinking indicator when an agent sends RTT
     *
     * Sequence Management:
     * - Only concatenates text if seq == lastSeq + 1
     * - Resets on "event=new" for new message streams
     *
     * @param msgElement The message stanza containing RTT data (id, from, thread, t, chatdata)
     * @param rttTag The <rtt> element with the seq and event attributes
     *
     * @see ChatViewModel.lastMsgAgentInfo for agent avatar/status tracking
     */
    private fun handleRTTStanza(msgElement: Element, rttTag: Element) {
        try {
            // Only the first thread element is read; a stanza with no thread element returns
            // silently.
            val threadId = msgElement.getElementsByTagName("thread").item(0)?.textContent ?: return

            if (threadId != conversationID) return

            // DOM getAttribute returns an empty string for a missing attribute, so the isEmpty
            // check is what rejects stanzas without an id.
            val msgId = msgElement.getAttribute("id") ?: return
            if (msgId.isEmpty()) return

            val from = getBareJidFromJid(msgElement.getAttribute("from") ?: "")

            // The local part decides the sender: "useragent_42@host" counts as an agent and gives
            // Received, while any other local part counts as a customer and gives Sent.
            val isAgent = from.split("@").getOrNull(0)?.matches("^useragent_\\d+$".toRegex()) ?: false

            val msgDirection = if (isAgent) MessageDirection.Received else MessageDirection.Sent

            // A missing or non-numeric seq becomes 0, and a missing event becomes a value other
            // than "new", so only an explicit event="new" resets the stream.
            val seq = rttTag.getAttribute("seq")?.toIntOrNull() ?: 0
            val event = rttTag.getAttribute("event") ?: ""

            // Every t element in the stanza is joined in document order, so fragments "Hel" and
            // "lo" become "Hello".
            val tNodes = msgElement.getElementsByTagName("t")
            val textBuilder = StringBuilder()
            for (i in 0..<tNodes.length) {
                val txt = tNodes.item(i)?.textContent ?: ""
                textBuilder.append(txt)
            }
            val concatenatedText = textBuilder.toString()

            val chatData = msgElement.getElementsByTagName("chatdata").item(0) as? Element
            val formatAttr = chatData?.getAttribute("format")
            // A format value that matches no TextFormat entry, including a missing attribute,
            // falls back to TextFormat.None.
            val format = TextFormat.entries.firstOrNull { it.value == formatAttr } ?: TextFormat.None

            val userType = if (isAgent) UserType.Agent else UserType.Customer

            // Extract agent ID from RTT stanza chat data (prefer "agentId", fallback to "caid")
            val extractedAgentId = chatData?.getAttribute("agentId")?.toIntOrNull()
                ?: chatData?.getAttribute("caid")?.toIntOrNull()

            // Any agent RTT stanza hides the thinking indicator and re-enables the footer;
            // customer stanzas leave both unchanged.
            if (userType == UserType.Agent) {
                chatViewModel.manageAiAgentThinkingIndicator(false)
                chatViewModel.isMsgFooterDisabled.value = false
            }

            // Get streaming context from ViewModel
            val isNewMessageStream = event == "new"
            // The context is keyed by message id and changed in place below, then stored again
            // through updateStreamingContext.
            val context = chatViewModel.getStreamingContext(msgId)

            // Resetting lastSequenceNumber to -1 means the next in-order seq is 0, although a
            // "new" event appends whatever its seq is.
            if (isNewMessageStream) {
                context.accumulatedText = ""
                context.lastSequenceNumber = -1
                context.hasFinalContent = false
            }

            // Only concatenate if sequence number follows the expected order
            // Reject out-of-order or duplicate packets
            if (isNewMessageStream || seq == context.lastSequenceNumber + 1) {
                context.accumulatedText += concatenatedText
                context.lastSequenceNumber = seq
            }

            chatViewModel.updateStreamingContext(msgId, context)

            // Update UI on main thread for real-time streaming display
            // Always create new Message instance
            val existingMsgIndex = chatViewModel.messages.indexOfFirst { it.id == msgId }
            // The list is scanned for an existing bubble with this id; a match is replaced with a
            // copy rather than mutated, so list observers see a new element.
            if (existingMsgIndex != -1) {
                // Update existing streaming message with accumulated text
                scope.launch(Dispatchers.Main) {
                    // rttSeq records the seq of this stanza even when its text was rejected as out
                    // of order.
                    chatViewModel.messages[existingMsgIndex] = chatViewModel.messages[existingMsgIndex].copy(
                        message = context.accumulatedText,
                        format = format,
                        status = if (userType == UserType.Customer) DeliveryStatus.Sent else DeliveryStatus.Delivered,
                        direction = msgDirection,
                        isRTT = true,
                        rttSeq = seq
                    )
                    chatViewModel.triggerScrollToBottom()
                }
            } else {
                // First RTT stanza - create the streaming message
                val currentTime = Instant.now()
                // The timestamp is the ISO-8601 form of Instant.toString, and the displayed time
                // is formatted from it with the localized context and SDK language.
                val timeString = currentTime.toString()
                val formattedTime = getChatMessageTime(chatViewModel.localizedContext, timeString, chatViewModel.sdkLanguage.value)

                // conversationId is filled with the sender's bare JID, not the thread id.
                val newMsg = Message(
                    conversationId = from,
                    id = msgId,
                    message = context.accumulatedText,
                    format = format,
                    userType = userType,
                    type = MessageType.Text,
                    messages = emptyList(),
                    isVisitor = false,
                    direction = msgDirection,
                    timeStamp = timeString,
                    status = if (userType == UserType.Customer) DeliveryStatus.Sent else DeliveryStatus.Delivered,
                    isMessageCreated = true,
                    isAiAgentMsg = false,
                    formattedCurrentCreatedAt = formattedTime,
                    isRTT = true,
                    rttSeq = seq
                )
                newMsg.agentId = extractedAgentId

                // Add message to UI
                scope.launch(Dispatchers.Main) {
                    // Double-check message doesn't already exist
                    if (chatViewModel.messages.any { it.id == msgId }) {
                        // Message was already added, update it instead
                        val existingIdx = chatViewModel.messages.indexOfFirst { it.id == msgId }
                        // Checked again on Main because another queued coroutine may have added
                        // the same id since the earlier lookup; in that case the bubble is updated
                        // instead of duplicated.
                        if (existingIdx != -1) {
                            chatViewModel.messages[existingIdx] = chatViewModel.messages[existingIdx].copy(
                                message = context.accumulatedText,
                                format = format,
                                status = if (userType == UserType.Customer) DeliveryStatus.Sent else DeliveryStatus.Delivered,
                                direction = msgDirection,
                                isRTT = true,
                                rttSeq = seq
                            )
                            chatViewModel.triggerScrollToBottom()
                        }
                    } else {
                        // Message doesn't exist yet, safe to add
                        chatViewModel.messages.add(newMsg)
                        chatViewModel.triggerScrollToBottom()
                    }
                }

                // Fetch agent details asynchronously
                if (newMsg.userType == UserType.Agent && extractedAgentId != null) {
                    // lastMsgAgentId is only updated for non-archived text messages whose agent id
                    // is not 5.
                    if ((newMsg.isArchived != true && newMsg.type == MessageType.Text) && extractedAgentId != 5) {
                        chatViewModel.lastMsgAgentId.value = extractedAgentId
                    }
                    val capturedAgentId = extractedAgentId
                    // The fetched info goes to lastMsgAgentInfo only if it still matches
                    // lastMsgAgentId, since a later message may have changed it. The message is
                    // looked up by id again because its index may have shifted.
                    scope.launch(Dispatchers.Main) {
                        try {
                            val agentInfo = chatViewModel.getAgentInfo(capturedAgentId)
                            if (agentInfo.id == chatViewModel.lastMsgAgentId.value) {
                                chatViewModel.lastMsgAgentInfo.value = agentInfo
                            }
                            // Update the message with agent info (copy creates a new instance)
                            val msgIndex = chatViewModel.messages.indexOfFirst { it.id == msgId }
                            if (msgIndex != -1) {
                                chatViewModel.messages[msgIndex] = chatViewModel.messages[msgIndex].copy(agentInfo = agentInfo)
                            }
                        } catch (exception: Exception) {
                            // A failed lookup is logged, and the message stays without agentInfo.
                            ErrorLog.logException(exception, true)
                        }
                    }
                }
            }

            return
        } catch (exception: Exception) {
            // Any parsing or update error is logged and the stanza is dropped; nothing is rethrown
            // to the caller.
            ErrorLog.logException(exception, true)
            return
        }
    }

}
