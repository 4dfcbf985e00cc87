/*
 * Inserts an assignee-change message and has the view model turn it into display text. The
 * message's body is then filled in, or the message is dropped when no text comes back.
 */
package com.evdevex.bolddeskandroidchatSDK.services

import com.evdevex.bolddeskandroidchatSDK.models.Message

import org.w3c.dom.Element

suspend fun XmppServer.applyAssigneeChange(
    message: Message,
    field: Element,
    chatDataElement: Element
) {
    // Archived or unsynced messages go to the front because they are older history. Live ones are
    // appended.
    val isHistoryMessage = message.isArchived == true || message.isUnsyncMessage
    if (isHistoryMessage) {
        chatViewModel.messages.add(0, message)
    } else {
        chatViewModel.messages.add(message)
    }

    val assigneeChangeMessage = chatViewModel.handleAssigneeChange(message, field, chatDataElement)
    chatViewModel.manageAiAgentThinkingIndicator(false)
    // The index is looked up by id after the handler runs. If the message is gone, the function
    // stops with no further change.
    val messageIndex = chatViewModel.messages.indexOfFirst { it.id == message.id }
    if (messageIndex == -1) return

    if (!assigneeChangeMessage?.text.isNullOrEmpty()) {

        chatViewModel.messages[messageIndex] = chatViewModel.messages[messageIndex].copy(
            text = assigneeChangeMessage!!.text,
            isNotificationMsg = true
        )

        if (message.isArchived != true) {
            chatViewModel.triggerScrollToBottom()
        }
    } else {
        // An empty or null result removes the inserted message, so no blank entry stays in the
        // chat.
        chatViewModel.messages.removeAt(messageIndex)
    }
}
