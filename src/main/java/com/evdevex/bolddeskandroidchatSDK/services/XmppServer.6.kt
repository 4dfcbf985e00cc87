/*
 * Keeps the delivery states and contents of chat messages in ChatViewModel.messages in step with
 * receipts, retractions and replacements. Outgoing receipts go through sendDeliveredStatus and
 * sendSeenStatus. Every write to the shared message list is launched on the Main dispatcher of the
 * given scope. Messages are found by id with indexOfFirst, and an id that is not found makes the
 * step do nothing.
 */
package com.evdevex.bolddeskandroidchatSDK.services

import com.evdevex.bolddeskandroidchatSDK.BoldDeskChatSDK
import com.evdevex.bolddeskandroidchatSDK.enums.DeliveryStatus
import com.evdevex.bolddeskandroidchatSDK.enums.MessageDirection
import com.evdevex.bolddeskandroidchatSDK.enums.MessageType
import com.evdevex.bolddeskandroidchatSDK.enums.TextFormat
import com.evdevex.bolddeskandroidchatSDK.enums.UserType
import com.evdevex.bolddeskandroidchatSDK.models.Message
import com.evdevex.bolddeskandroidchatSDK.viewmodel.ChatViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.w3c.dom.Element

class XmppServer(
    internal val chatViewModel: ChatViewModel,
    private val scope: CoroutineScope
) {
    /**
     * Marks every agent message that asked for a receipt as Seen, but only while the chat screen
     * is active; one combined receipt is sent before local state changes.
     */
    fun updateSeenStatus() {
        if(!BoldDeskChatSDK.currentScreenState.isChatScreenActive) return

        val unseenMessages = chatViewModel.messages.filter {
            it.userType == UserType.Agent &&
                    it.isReceiptRequested &&
                    it.deliveryStatus != DeliveryStatus.Seen
        }
        if (unseenMessages.isEmpty()) return

        // Null and empty ids are dropped, so a message without an id is never acknowledged; for
        // ids "a" and "b" the receipt carries "a,b".
        val ids = unseenMessages.mapNotNull { it.id }.filter { it.isNotEmpty() }
        if (ids.isEmpty()) return

        // Send receipt once for all
        sendSeenStatus(ids.joinToString(","))

        // Update local state on Main
        scope.launch(Dispatchers.Main) {
            ids.forEach { seenId ->
                val index = chatViewModel.messages.indexOfFirst { it.id == seenId }
                if (index != -1) {
                    chatViewModel.messages[index] = chatViewModel.messages[index].copy(deliveryStatus = DeliveryStatus.Seen)
                }
            }
        }
    }

    /**
     * Ignores archived messages and any message that was not received, has no id or did not
     * request a receipt.
     */
    private fun updateDeliverySeenStatus(message: Message) {
        if (message.isArchived != true) {
            if (message.isReceiptRequested && !message.id.isNullOrEmpty() && message.direction == MessageDirection.Received) {
                val messageIndex = chatViewModel.messages.indexOfFirst { it.id == message.id }
                if(messageIndex == -1) return

                val currentMessage = chatViewModel.messages[messageIndex]
                val id = currentMessage.id.toString();
                // Both updates copy the same snapshot taken at messageIndex, so when Seen follows
                // Delivered the later write holds Seen.
                val updateMessageStatus  = { status: DeliveryStatus ->
                    scope.launch(Dispatchers.Main) {
                        chatViewModel.messages[messageIndex] = currentMessage.copy(deliveryStatus = status)
                    }
                }

                // Delivered is sent only when the message is neither Delivered nor Seen; a message
                // that is already Delivered goes straight to the Seen check.
                if (currentMessage.deliveryStatus != DeliveryStatus.Delivered && currentMessage.deliveryStatus != DeliveryStatus.Seen){
                    sendDeliveredStatus(id);
                    updateMessageStatus(DeliveryStatus.Delivered);
                }

                if (currentMessage.deliveryStatus != DeliveryStatus.Seen){
                    // Seen is sent only when isAppActive is true and the chat screen is active;
                    // otherwise the message stays Delivered until updateSeenStatus marks it.
                    if(chatViewModel.isAppActive.value && BoldDeskChatSDK.currentScreenState.isChatScreenActive){
                        sendSeenStatus(id);
                        updateMessageStatus(DeliveryStatus.Seen);
                    }
                }
            }
        }
    }

    /**
     * Applies the status from an incoming receipt element to the message whose id matches the
     * element's id attribute; a status string that DeliveryStatus.from does not accept ends the
     * method.
     */
    private fun onDeliveryReceiptReceived(receivedElement : Element){
        var messageId = receivedElement.getAttribute("id") ?: return;
        var statusStr = receivedElement.getAttribute("status") ?: return;
        var status = DeliveryStatus.from(statusStr) ?: return;
        if(status == DeliveryStatus.Delivered || status == DeliveryStatus.Seen) return;

        val index = chatViewModel.messages.indexOfFirst { it.id == messageId }
        if(index == -1) return;

        scope.launch(Dispatchers.Main){
            val msg = chatViewModel.messages[index];
            chatViewModel.messages[index] = msg.copy(deliveryStatus = status)
        };
    }

    /** Editing Actions */
    private fun handleRetractedMessage(retractedMsgId: String, msgText: String){
        scope.launch(Dispatchers.Main){
            val retractedMsgIndex = chatViewModel.messages.indexOfFirst { m -> m.id == retractedMsgId };
            if (retractedMsgIndex == -1) return@launch
            val retractedMsg = chatViewModel.messages.get(retractedMsgIndex);
            val msgType = MessageType.Text;
            val format = TextFormat.None;

            chatViewModel.messages[retractedMsgIndex] = retractedMsg.copy(text = msgText, format = format, type = msgType, isEdited = true)
        }
    }
    /**
     * Swaps the whole message at the matching id for replaceMsg; an id that is not in the list
     * leaves the list unchanged.
     */
    private fun handleReplaceMessages(replaceMsgId: String, replaceMsg: Message){
        scope.launch(Dispatchers.Main){
            val idx = chatViewModel.messages.indexOfFirst { it.id == replaceMsgId }
            if (idx != -1) chatViewModel.messages[idx] =  replaceMsg
        }
    }
}
