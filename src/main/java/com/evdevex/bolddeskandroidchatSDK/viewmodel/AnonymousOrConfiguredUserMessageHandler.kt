/*
 * Acts on a message according to a validity flag fixed at construction. When the flag is true, it
 * hands the message and the optional confirmation text to the view model to start a chat.
 * Otherwise, it replaces the whole message list with that text, shown as a single agent-typed HTML
 * message. All the state it reads and changes lives on the shared ChatViewModel.
 */
package com.evdevex.bolddeskandroidchatSDK.viewmodel

import com.evdevex.bolddeskandroidchatSDK.common.getChatMessageTime
import com.evdevex.bolddeskandroidchatSDK.enums.DeliveryStatus
import com.evdevex.bolddeskandroidchatSDK.enums.MessageType
import com.evdevex.bolddeskandroidchatSDK.enums.TextFormat
import com.evdevex.bolddeskandroidchatSDK.enums.UserType
import com.evdevex.bolddeskandroidchatSDK.models.Message
import java.time.Instant
import java.util.UUID

internal class AnonymousOrConfiguredUserMessageHandler(
    private val viewModel: ChatViewModel,
    private val isValid: Boolean,
    private val message: Message,
    private val confirmationMessage: String?
) {
    operator fun invoke() {
        // In the invalid branch, a null confirmation text, or one that is empty after trimming,
        // leaves the messages and the notice untouched.
        if (isValid) {
            viewModel.startChatForAnonymousOrConfiguredUser(message, confirmationMessage)
        } else {
            // Replace the conversation with the confirmation text shown as a system message
            confirmationMessage?.trim()?.takeIf { it.isNotEmpty() }?.let { msg ->
                val infoMsg = Message(
                    agentId = viewModel.systemUserId,
                    to = viewModel.xmppServer.userJID,
                    userType = UserType.Agent,
                    type = MessageType.Text,
                    deliveryStatus = DeliveryStatus.Undelivered,
                    text = msg,
                    timeLabel = getChatMessageTime(viewModel.localizedContext, Instant.now().toString(), viewModel.sdkLanguage.value),
                    textFormat = TextFormat.HTML,
                    id = UUID.randomUUID().toString(),
                    time = Instant.now().toString()
                )
                // The privacy notice is closed only when the triggering message came from a
                // customer and the notice is currently shown.
                if (message.userType == UserType.Customer && viewModel.canShowPrivacyPolicyNotice.value) {
                    viewModel.handlePolicyNoticeClose()
                }
                // Clearing before adding leaves exactly one entry, the info message, so any
                // earlier conversation disappears.
                viewModel.messages.clear()
                viewModel.messages.add(infoMsg)
            }
        }
    }
}
