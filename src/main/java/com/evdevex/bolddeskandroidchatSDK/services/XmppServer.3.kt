/*
 * Turns incoming XMPP message stanzas, given as DOM elements, into updates of the view model's
 * message list for one conversation thread. The handler first unwraps archive results or forwarded
 * copies to find the inner message. It then sends the stanza down exactly one branch: real-time
 * text, finalising a streamed message, field updates, form permission changes, retraction, edit, a
 * status refresh of a known message, or building and inserting a new Message. Parsing runs on the
 * caller's thread, but every write to chatViewModel.messages is queued on the main dispatcher, so
 * writes happen in launch order and later checks must look the list up again.
 */
package com.evdevex.bolddeskandroidchatSDK.services

import com.evdevex.bolddeskandroidchatSDK.BoldDeskChatSDK
import com.evdevex.bolddeskandroidchatSDK.common.ErrorLog
import com.evdevex.bolddeskandroidchatSDK.common.convertFieldValuesToText
import com.evdevex.bolddeskandroidchatSDK.common.getChatMessageTime
import com.evdevex.bolddeskandroidchatSDK.common.playSound
import com.evdevex.bolddeskandroidchatSDK.enums.ChatFormsModuleEnum
import com.evdevex.bolddeskandroidchatSDK.enums.ChatStates
import com.evdevex.bolddeskandroidchatSDK.enums.DeliveryStatus
import com.evdevex.bolddeskandroidchatSDK.enums.MessageDirection
import com.evdevex.bolddeskandroidchatSDK.enums.MessageType
import com.evdevex.bolddeskandroidchatSDK.enums.TextFormat
import com.evdevex.bolddeskandroidchatSDK.enums.UserType
import com.evdevex.bolddeskandroidchatSDK.models.FieldValueDetails
import com.evdevex.bolddeskandroidchatSDK.models.FormDetails
import com.evdevex.bolddeskandroidchatSDK.models.Message
import com.evdevex.bolddeskandroidchatSDK.viewmodel.ChatViewModel
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.w3c.dom.Element

/**
 * Keeps no message list of its own: it reads chatViewModel.messages to find existing ids and
 * writes every parsed result back into it.
 */
class XmppServer(
    private val chatViewModel: ChatViewModel,
) {

    /**
     * Coroutines launched from this scope run on the main thread, so list writes and UI calls are
     * serialised with the UI's own reads.
     */
    private val scope = CoroutineScope(Dispatchers.Main);
    /**
     * Compared with each stanza's thread text to filter stanzas, and stamped as conversationId on
     * every Message built here.
     */
    private var conversationID: String = ""

    /**
     * Handles one stanza and returns at the first branch that claims it. Failures are caught at
     * the bottom, so the caller never sees an exception.
     */
    private fun onMessageEventHandler(root: Element) {
        try {
            // Error stanzas carry no chat content and are dropped before any parsing.
            if (root.getAttribute("type") == "error") return


            // Archive query replies nest the message as result > forwarded > message, while other
            // relayed copies carry forwarded directly. The result path is tried first, then any
            // forwarded descendant of the root.
            val resultElement = root.getElementsByTagName("result").item(0) as? Element
            var forwardedElement =
                resultElement?.getElementsByTagName("forwarded")?.item(0) as? Element
            if (forwardedElement == null) forwardedElement =
                root.getElementsByTagName("forwarded").item(0) as? Element

            // With no forwarded wrapper the root itself is the message, so msgElement always holds
            // an element from here on.
            val msgElement =
                forwardedElement?.getElementsByTagName("message")?.item(0) as? Element ?: root

            // The conversation-list preview is updated before any filtering. Stanzas for other
            // threads, receipts and typing states reach it too.
            chatViewModel.updateConversationListWithLastMessage(msgElement)

            // These flags mark history or relayed copies. Only a live, unwrapped stanza with an
            // rtt child goes to real-time handling; wrapped or delayed copies fall through to
            // normal processing.
            val hasForwarded = forwardedElement != null
            val hasDelay = msgElement?.getElementsByTagName("delay")!!.length > 0
            val hasResult = root.getElementsByTagName("result").length > 0

            val rttTag = msgElement?.getElementsByTagName("rtt")?.item(0) as? Element
            if (!hasForwarded && !hasResult && !hasDelay && rttTag != null) {
                handleRTTStanza(msgElement, rttTag)
                return
            }

            // A stanza is dropped if it has no thread element or if its thread text differs from
            // conversationID.
            val threadId = msgElement.getElementsByTagName("thread").item(0)?.textContent ?: return
            if (threadId != conversationID) return

            // Handle delivery receipt request
            val isReceiptRequested = msgElement.getElementsByTagName("request").length > 0
            // A delivery acknowledgement is handled here, but processing continues, so a stanza
            // carrying both a receipt and chatdata still updates the list.
            val receivedElement = msgElement.getElementsByTagName("received").item(0) as? Element
            if (receivedElement != null) onDeliveryReceiptReceived(receivedElement)

            // Ensures critical message attributes are valid before processing chat updates
            val chatData = msgElement.getElementsByTagName("chatdata").item(0) as? Element ?: return

            // Extracts and validates the "id" attribute from the message element
            val id = msgElement.getAttribute("id") ?: return
            // The DOM getAttribute returns an empty string for a missing attribute, so this check
            // is what rejects stanzas without an id.
            if (id.isEmpty()) return

            // Extracts and normalizes the sender's JID from "from" attribute, removing resource part
            val fromFull = msgElement.getAttribute("from") ?: return
            val from = getBareJidFromJid(fromFull)
            // The sender counts as an agent only when the local part is useragent_ followed by
            // digits only. For example, useragent_12 matches, while useragent_ or useragent_1a
            // does not.
            val isAgent = from.split("@").getOrNull(0)?.matches(Regex("^useragent_\\d+$")) ?: false
            // Direction depends on the sender alone: agent messages are Received, and everything
            // else, including echoes of the customer's own messages, is Sent.
            val msgDirection = if (isAgent) MessageDirection.Received else MessageDirection.Sent

            // Streaming message update
            val streamState = chatData.getAttribute("streamState")
            // streamState 1 finalises a message already shown while streaming. If no message with
            // this id is in the list yet, the stanza falls through and is handled like a new
            // message.
            if (streamState == "1") {
                val existingIndex = chatViewModel.messages.indexOfFirst { it.id == id }
                if (existingIndex != -1) {
                    var existing = chatViewModel.messages[existingIndex]

                    // Apply format from stanza
                    val messageTextFormatFromUpdatedResponse = chatData.getAttribute("format")
                    // A format value that matches no TextFormat entry falls back to None.
                    val textFormat = TextFormat.entries.firstOrNull { it.value == messageTextFormatFromUpdatedResponse }
                        ?: TextFormat.None

                    // Unlike the new-message path, this body is not trimmed and may be null.
                    val body = msgElement.getElementsByTagName("body").item(0)?.textContent

                    // getFilesFromStanza takes and returns the Message. The text, format and
                    // direction copy below is applied on top of its result.
                    existing = getFilesFromStanza(msgElement, existing)

                    // Copy on top of the existing message so its state is preserved
                    existing = existing.copy(
                        message = body,
                        textFormat = textFormat,
                        direction = msgDirection,
                        isStreaming = false
                    )

                    // mod is parsed only when the attribute is non-empty, so a missing mod skips
                    // form handling.
                    val mod: ChatFormsModuleEnum? =
                        chatData.getAttribute("mod").takeIf { it.isNotEmpty() }
                            ?.let { ChatFormsModuleEnum.from(it) }
                    val updatedMsgTypeStr = chatData.getAttribute("type")
                    // An unknown or empty type falls back to Text.
                    val updatedMsgType = MessageType.from(updatedMsgTypeStr) ?: MessageType.Text

                    // Form details are rebuilt only when a mod is present and the type is not
                    // FieldValues. Otherwise the stored message just gets the new text.
                    if (mod != null && updatedMsgType != MessageType.FieldValues) {

                        // In this branch, archived requires both a result wrapper and an archived
                        // child.
                        val isArchived = root.getElementsByTagName("result").length > 0 &&
                                msgElement.getElementsByTagName("archived").length > 0

                        // AI form details are resolved inside the main-thread coroutine, against a
                        // toList() copy of the messages. They therefore see the list after every
                        // earlier queued write.
                        if (mod == ChatFormsModuleEnum.AI) {
                            scope.launch(Dispatchers.Main) {

                                val formDetails = getFormDetails(
                                    msgElement,
                                    mod,
                                    chatData,
                                    isArchived,
                                    chatViewModel.messages.toList()
                                )

                                // If getFormDetails returns null, a FormDetails holding only mod
                                // is stored, so the message is still tied to its module.
                                val finalUpdated = existing.copy(
                                    formDetails = formDetails
                                        ?: FormDetails(mod = mod),
                                    type = updatedMsgType
                                )
                                // Writes by the index captured before queuing. Nothing may insert
                                // or remove items ahead of it between the lookup and this write.
                                chatViewModel.messages[existingIndex] = finalUpdated
                                chatViewModel.triggerScrollToBottom()
                                // Hide the AI agent thinking indicator
                                if (finalUpdated.direction == MessageDirection.Received && chatViewModel.isConvAssignedToAIAgent.value == true) {
                                    chatViewModel.manageAiAgentThinkingIndicator(
                                        false,
                                    )
                                }
                            }
                        } else {
                            // Other modules resolve form details right away on the caller's
                            // thread, without a message snapshot.
                            val formDetails = getFormDetails(msgElement, mod, chatData, isArchived)
                            existing = existing.copy(
                                formDetails = formDetails ?: FormDetails(mod = mod),
                                type = updatedMsgType
                            )
                            scope.launch(Dispatchers.Main) {
                                chatViewModel.messages[existingIndex] = existing
                                chatViewModel.triggerScrollToBottom()
                            }
                        }


                    } else {
                        // Plain streaming completions only replace the stored item and scroll.
                        scope.launch(Dispatchers.Main) {
                            chatViewModel.messages[existingIndex] = existing
                            chatViewModel.triggerScrollToBottom()
                        }
                    }


                    // For received messages, stop the typing indicator and play the notification sound.
                    if (existing.direction == MessageDirection.Received) {
                        val widgetConfig = chatViewModel.widgetConfig

                        // This block runs at once on the caller's thread. The typing indicator,
                        // sound and seen update may therefore fire before the queued list write
                        // has been applied.
                        chatViewModel.manageAgentTypingIndicator(false, true)

                        // Play notification sound
                        if (widgetConfig != null && chatViewModel.muteStatusFromStorage != true && widgetConfig.notificationAudioURL.isNotEmpty()) {
                            playSound(
                                chatViewModel.appContext,
                                widgetConfig.notificationAudioURL
                            )
                        }
                        // Update seen status
                        updateDeliverySeenStatus(existing)
                    }
                    // Clearing streaming context
                    chatViewModel.clearStreamingContext(id)
                    // Returning keeps a finalised stream from also being appended as a new message
                    // further down.
                    return
                }
            }
            // Message Type processing
            // Extracts message type and handles field update and form stanzas
            val updatedMsgTypeStr = chatData.getAttribute("type")
            // Read again here because the streaming branch is skipped when no matching message
            // exists.
            val updatedMsgType = MessageType.from(updatedMsgTypeStr) ?: MessageType.Text


            // Field-update stanzas only change form fields and never create a list item. Without a
            // fieldvalues child they are dropped.
            if (updatedMsgType == MessageType.FieldUpdate) {
                val fieldValuesElement =
                    msgElement.getElementsByTagName("fieldvalues").item(0) as? Element ?: return
                handleFieldUpdateStanza(fieldValuesElement)
                return
            }

            // A form stanza with cansendmessage only toggles whether the customer may send
            // messages. A form stanza without that attribute continues as a normal message.
            if (updatedMsgType == MessageType.Form) {
                val canSendMessageAttr = chatData.getAttribute("cansendmessage")
                if (!canSendMessageAttr.isNullOrEmpty()) {
                    scope.launch(Dispatchers.Main) {
                        handleCanSendMessage(canSendMessageAttr, this@XmppServer)
                    }
                    return
                }
            }

            // Determines if the message is archived and extracts delivery status if present
            val isArchived = resultElement != null &&
                    msgElement.getElementsByTagName("archived").length > 0
            // Marks replies to the archive query whose id is unsync-message. Such messages are
            // later appended at the bottom like live ones instead of being prepended as history.
            var isUnsyncMessage = false
            var updatedDeliveryStatus: DeliveryStatus? = null

            var messageStatus: DeliveryStatus? = null
            // updatedDeliveryStatus is set only inside this branch, so it stays null for every
            // live stanza.
            if (isArchived) {
                isUnsyncMessage =
                    resultElement?.getAttribute("queryid") == "unsync-message" // Check query ID for unsync message
                val messageStatusElement =
                    resultElement?.getElementsByTagName("message_status")?.item(0) as? Element
                val status = messageStatusElement?.getAttribute("status")
                if (status != null) {
                    messageStatus = DeliveryStatus.from(status) // Parse delivery status
                    // Customer messages report Sent whatever status the archive holds. Agent
                    // messages keep the parsed status, with ToSent used when parsing yields null.
                    updatedDeliveryStatus =
                        if (!isAgent)
                            DeliveryStatus.Sent
                        else
                            messageStatus ?: DeliveryStatus.ToSent
                }
            }

            // Check for message deletion
            if (msgElement.getElementsByTagName("retract").length > 0) {
                if (isArchived) {
                    return// Skip archived messages
                }
                val retractElement = msgElement.getElementsByTagName("retract")
                    .item(0) as? org.w3c.dom.Element
                val retractedId = retractElement?.getAttribute("id")

                // The retraction is applied only when the retracted id is already in the list.
                // Otherwise the stanza continues and may be stored as an ordinary message.
                if (!retractedId.isNullOrEmpty()) {
                    val index = chatViewModel.messages.indexOfFirst { it.id == retractedId }
                    if (index != -1) {
                        // Body sent along with the retraction
                        val agentDeleteMsgBody =
                            msgElement.getElementsByTagName("body")?.item(0)?.textContent
                        handleRetractedMessage(retractedId, agentDeleteMsgBody)
                        return // Exit since this is a retract action
                    }
                }
            }

            val isReplaceMessage = msgElement.getElementsByTagName("replace").length > 0
            if (isReplaceMessage) {
                val replaceElement = msgElement.getElementsByTagName("replace")
                    .item(0) as? Element
                val replaceMessageId = replaceElement?.getAttribute("id")
                if (!replaceMessageId.isNullOrEmpty()) {
                    val msgIndex = chatViewModel.messages.indexOfFirst { it.id == replaceMessageId }
                    if (msgIndex != -1) {
                        // Body of the edited message
                        val agentEditMsgBody = msgElement.getElementsByTagName("body")?.item(0)
                        var replaceMessage = chatViewModel.messages[msgIndex]
                        // The edited copy is forced to HTML and flagged isReplaceMessage, ignoring
                        // the stanza's format attribute. An edit for an unknown id falls through
                        // like a retraction does.
                        replaceMessage = replaceMessage.copy(
                            message = agentEditMsgBody?.textContent,
                            textFormat = TextFormat.HTML,
                            isReplaceMessage = true
                        )
                        replaceMessage = getFilesFromStanza(msgElement, replaceMessage)
                        // handleReplaceMessages gets both the original id and the rebuilt message
                        // with its files attached.
                        handleReplaceMessages(replaceMessageId, replaceMessage)
                        return // Exit since this is a edit action
                    }
                }
            }

            // Check if message already exists and update its delivery status
            val index = chatViewModel.messages.indexOfFirst { it.id == id }
            // A message already in the list is never added again. Only its delivery status may
            // change, and the stanza ends here either way.
            if (index != -1) {
                val localMessage = chatViewModel.messages[index]

                // Archived echoes of customer messages always resolve to Sent. For example, a
                // stored customer message in ToSent becomes Sent, while one already Sent is left
                // alone.
                if (isArchived && localMessage.userType == UserType.Customer && localMessage.deliveryStatus != updatedDeliveryStatus) {
                    scope.launch(Dispatchers.Main) {
                        chatViewModel.messages[index] =
                            localMessage.copy(deliveryStatus = updatedDeliveryStatus ?: DeliveryStatus.Sent)
                    }

                } else if (localMessage.isReceiptRequested && !isArchived) {
                    // Live stanzas never set updatedDeliveryStatus, so the status here always
                    // becomes Sent. A seen update is sent back only when the stored message is an
                    // agent's.
                    scope.launch(Dispatchers.Main) {
                        chatViewModel.messages[index] =
                            localMessage.copy(deliveryStatus = updatedDeliveryStatus ?: DeliveryStatus.Sent);
                        if (chatViewModel.messages[index].userType == UserType.Agent)
                            updateDeliverySeenStatus(chatViewModel.messages[index]);
                    } // Update message status
                }
                return
            }

            // Message data extraction and parsing
            // Retrieves the timestamp from forwarded or regular delay elements
            val forwardedDelayElement =
                resultElement?.getElementsByTagName("forwarded")?.item(0) as? Element
            // The timestamp comes from the first delay found: inside the result's forwarded
            // wrapper, then anywhere under result, then anywhere under the root, which covers live
            // delayed stanzas.
            val delayElement = forwardedDelayElement?.getElementsByTagName("delay")?.item(0)
                ?: resultElement?.getElementsByTagName("delay")?.item(0)
                ?: root.getElementsByTagName("delay").item(0)
            val delayElementObj = delayElement as? Element
            var updatedTime = delayElementObj?.getAttribute("stamp")

            if (updatedTime.isNullOrEmpty()) updatedTime =
                Instant.now().toString() // Default to current time if timestamp is missing

            // Converts the message time to a readable format
            val chatTime = getChatMessageTime(
                chatViewModel.localizedContext,
                updatedTime,
                chatViewModel.sdkLanguage.value as String
            )

            // Extracts archive ID from the "archived" element if present
            val archivedElement = msgElement.getElementsByTagName("archived").item(0) as? Element
            // archivedId keeps the server archive id, which is separate from the message id used
            // for lookups.
            val updatedArchivedId = archivedElement?.getAttribute("id")

            // Determines user type (agent or customer) based on sender's JID
            val updatedUserType = if (isAgent) UserType.Agent else UserType.Customer

            // Extracts and cleans up the message body
            val body = msgElement.getElementsByTagName("body").item(0)?.textContent?.trim() ?: ""

            // Extracts text format from chat data
            val messageTextFormatFromUpdatedResponse = chatData.getAttribute("format")
            val textFormat = TextFormat.entries.firstOrNull { it.value == messageTextFormatFromUpdatedResponse }
                ?: TextFormat.None

            // Extract agent ID from the agentId or caid attribute
            val msgAgentId: Int? = (
                    chatData.getAttribute("agentId")?.toIntOrNull()
                        ?: chatData.getAttribute("caid")?.toIntOrNull()
                    )

            // Parse message type and update chat state and delivery status
            var updatedChatState: ChatStates? = null

            // Only ChatStates stanzas get a chat state. Their delivery status is fixed by sender
            // and overrides any archived status: Sent for customers, Delivered for agents.
            when (updatedMsgType) {
                MessageType.ChatStates -> {
                    updatedChatState = ChatStates.from(
                        (msgElement.getElementsByTagName("chatstates")
                            .item(0) as? Element)?.getAttribute("state")
                    )
                    updatedDeliveryStatus =
                        if (updatedUserType == UserType.Customer) DeliveryStatus.Sent else DeliveryStatus.Delivered
                }

                else -> updatedChatState
            }

            // Extract form details for forms
            var formDetails: FormDetails? = null
            var fieldValueDetails: FieldValueDetails? = null

            val mod = ChatFormsModuleEnum.from(chatData.getAttribute("mod"))

            // Forms get FormDetails, while FieldValues messages get FieldValueDetails, whose text
            // then replaces the body. History is treated as archived only when it did not come
            // from the unsync query.
            if (mod != null) {
                if (updatedMsgType != MessageType.FieldValues) {
                    formDetails =
                        getFormDetails(msgElement, mod, chatData, (isArchived && !isUnsyncMessage))
                } else {
                    fieldValueDetails = getFieldValue(msgElement, chatData, mod)
                }
            }

            // Construct the new message object with all parsed attributes
            var updatedMessage = Message(
                conversationId = conversationID,
                userName = from,
                id = id,
                message = if (fieldValueDetails != null) convertFieldValuesToText(
                    chatViewModel.appContext,
                    fieldValueDetails!!
                ) else body,

                textFormat = textFormat,
                userType = updatedUserType,
                type = updatedMsgType,
                isArchived = isArchived,
                time = updatedTime,
                chatState = updatedChatState,
                deliveryStatus = updatedDeliveryStatus ?: DeliveryStatus.ToSent,
                isReceiptRequested = isReceiptRequested,
                direction = msgDirection,
                isReplaceMessage = isReplaceMessage,
                formDetails = formDetails,
                fieldValueDetails = fieldValueDetails,
                lastMessageTime = chatTime,
                archivedId = updatedArchivedId,
                isUnsyncMessage = isUnsyncMessage,
            )

            // agentId is set only when one of the attributes parses as an integer. For example,
            // agentId missing and caid 7 gives 7, and non-numeric values in both leave it unset.
            msgAgentId?.let {
                updatedMessage.agentId = it
            }

            // Attachments are merged after construction, so they are included in every later copy
            // of updatedMessage.
            updatedMessage = getFilesFromStanza(msgElement, updatedMessage)

            // Chat-state messages always go to the view model. Transient states end here, and any
            // other state goes on to be stored as a list item.
            if (updatedMessage.type == MessageType.ChatStates && updatedMessage.chatState != null) {
                chatViewModel.handleChatStateMessages(updatedMessage)

                // Filtered cases: if this message should not be processed further, then return
                when (updatedMessage.chatState) {
                    ChatStates.Thinking,
                    ChatStates.Composing,
                    ChatStates.TypingStopped,
                    ChatStates.ClearChatSession,
                    ChatStates.StartMessaging -> return
                    else -> {}
                }

            }

            // Assignee changes are shown once per id, only when display is not 1, and never go
            // through the generic append below. A missing fieldvalues child makes this cast throw,
            // which the outer catch logs.
            if (updatedMessage.type?.value == MessageType.AssigneeFieldUpdate.value) {

                val fieldValuesElement =
                    msgElement.getElementsByTagName("fieldvalues").item(0) as Element
                val isMessageMoved =
                    chatViewModel.messages.any { it.id == updatedMessage.id }
                val isHiddenMessage = chatData.getAttribute("display")
                if (!isMessageMoved && isHiddenMessage != "1")
                    scope.launch(Dispatchers.Main) {
                        handleAssigneeFieldUpdate(
                            updatedMessage,
                            this@XmppServer,
                            fieldValuesElement,
                            chatData
                        )
                    }//Updated UI for assignee field update.

                return
            }

            // The final insert runs on the main thread and checks the id again. An earlier queued
            // coroutine may have added the same message since the lookup above.
            scope.launch(Dispatchers.Main) {
                val isMessageExists =
                    chatViewModel.messages.any { it.id == updatedMessage.id }

                if (isMessageExists) {
                    // A duplicate only triggers a seen update, and only when it asked for a
                    // receipt.
                    if (updatedMessage.isReceiptRequested) updateDeliverySeenStatus(
                        updatedMessage
                    )
                    return@launch
                }

                // For AI form messages, resolve form details against the current messages
                if (mod == ChatFormsModuleEnum.AI && updatedMsgType != MessageType.FieldValues) {
                    // AI form details depend on the current list, so they are built here rather
                    // than while parsing.
                    val currentMessages = chatViewModel.messages.toList()

                    val aiFormDetails = getFormDetails(
                        msgElement,
                        mod,
                        chatData,
                        (isArchived && !isUnsyncMessage),
                        currentMessages
                    )

                    updatedMessage = updatedMessage.copy(formDetails = aiFormDetails)

                    // Hide the AI agent thinking indicator
                    if (chatViewModel.isConvAssignedToAIAgent.value == true && aiFormDetails?.mod == ChatFormsModuleEnum.AI) {
                        chatViewModel.manageAiAgentThinkingIndicator(
                            false,
                        )
                    }
                }


                // Handle field values case
                if (updatedMsgType == MessageType.FieldValues && fieldValueDetails != null) {
                    // Queued as a further main-thread coroutine, so field values are applied after
                    // this coroutine has finished adding the message.
                    scope.launch(Dispatchers.Main) {
                        applyFieldValueDetails(this@XmppServer, fieldValueDetails)
                    }
                }

                // Add archived or new message
                if (updatedMessage.isArchived == true && !updatedMessage.isUnsyncMessage) {
                    // Archived history is prepended at index 0 and hides the list shimmer. Live
                    // and unsync messages are appended, and only non-agent ones scroll here; agent
                    // messages scroll later, once agent info is attached.
                    chatViewModel.canShowMsgListShimmer.value = false
                    chatViewModel.messages.add(0, updatedMessage)
                } else {
                    chatViewModel.manageAIMessages()
                    chatViewModel.messages.add(updatedMessage)
                    if (updatedMessage.userType != UserType.Agent) {
                        chatViewModel.triggerScrollToBottom()
                    }
                }

                if (updatedMessage.direction == MessageDirection.Received) {
                    // Without a widget configuration, a received message gets no agent info, sound
                    // or seen update.
                    val widgetConfig = chatViewModel.widgetConfig ?: return@launch

                    if (updatedMessage.isArchived != true && updatedMessage.type == MessageType.Text) {
                        // Only live text messages update the last agent id. A missing agent id
                        // stores null and clears it.
                        if (msgAgentId != null && msgAgentId == 5) {
                            // Agent id 5 is not recorded as the last message agent
                        } else {
                            chatViewModel.lastMsgAgentId.value = msgAgentId
                        }
                    }

                    // Agent info is fetched for every received message that has an agent id. It
                    // becomes lastMsgAgentInfo only when it belongs to the last recorded agent.
                    updatedMessage.agentId?.let { agentId ->
                        val agentInfo = chatViewModel.getAgentInfo(agentId)
                        if (agentInfo.id == chatViewModel.lastMsgAgentId.value) {
                            chatViewModel.lastMsgAgentInfo.value = agentInfo
                        }

                        // The message is looked up again by id because it may have been inserted
                        // at either end of the list.
                        val index =
                            chatViewModel.messages.indexOfFirst { it.id == updatedMessage.id }
                        if (index != -1) {
                            val updatedItem =
                                chatViewModel.messages[index].copy(agentInfo = agentInfo)
                            chatViewModel.messages[index] = updatedItem
                            if (chatViewModel.messages[index].isArchived != true) {
                                chatViewModel.triggerScrollToBottom()
                            }
                        }
                    }

                    // Play notification sound
                    if ((updatedMessage.isArchived == false || updatedMessage.isUnsyncMessage) && updatedMessage.type == MessageType.Text) {
                        // Reached only for live or unsync text. The typing indicator is cleared
                        // even when muted; the sound also needs a configured sound URL and
                        // isOpen() to be true.
                        chatViewModel.manageAgentTypingIndicator(false, true)
                        if (chatViewModel.muteStatusFromStorage != true && widgetConfig.notificationAudioURL.isNotEmpty() && BoldDeskChatSDK.isOpen()) {
                            playSound(
                                chatViewModel.appContext,
                                widgetConfig.notificationAudioURL
                            )
                        }
                    }

                    // Update delivery status
                    updateDeliverySeenStatus(updatedMessage)
                }
            }

        } catch (e: Exception) {
            // Failed casts and other parsing exceptions are logged and swallowed, so one malformed
            // stanza does not stop later ones.
            ErrorLog.logException(e, true)
        }
    }

}
