/*
 * Draws one row of the chat list. It shows the message bubble, a retry control when the message
 * failed to send, and option buttons below it when the message carries an AI form not yet
 * submitted. The instance holds the item list, view model and context, and its invoke runs inside
 * a lazy-list item scope with the row index. The retry and option handlers are remembered, so
 * recomposition reuses them until their inputs change.
 */
package com.evdevex.bolddeskandroidchatSDK.view

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.evdevex.bolddeskandroidchatSDK.enums.ChatFormsModuleEnum
import com.evdevex.bolddeskandroidchatSDK.enums.DeliveryStatus
import com.evdevex.bolddeskandroidchatSDK.models.Message
import com.evdevex.bolddeskandroidchatSDK.viewmodel.ChatViewModel

internal class ChatItemContent(
        private val items: List<Any>,
        private val chatViewModel: ChatViewModel,
        private val context: Context
) {
	@Composable
	operator fun LazyItemScope.invoke(index: Int) {
		// Every item at this index must be a Message, because any other type throws here.
		val message = items[index] as Message
		Column(
				verticalArrangement = Arrangement.Center,
				horizontalAlignment = Alignment.End) {
			ChatMessageBubble(message = message, chatViewModel = chatViewModel)
			// Only NotSent messages get a retry control, and it is disabled once the conversation
			// is closed.
			if (message.deliveryStatus == DeliveryStatus.NotSent) {
				NotSendMessage(
						isEnabled = !chatViewModel.isConvClosed.value,
						onRetry = remember(chatViewModel, message) {
							RetryMessageAction(chatViewModel, message)
						})
			}
		}
		// Unsubmitted AI form with options: show the option buttons below the message
		message.formDetails?.takeIf { it.mod == ChatFormsModuleEnum.AI && it.isSubmitted == false }?.let { formDetails ->
			formDetails.options?.takeIf { it.isNotEmpty() }?.let { options ->
				Box(
						modifier = Modifier
								.fillMaxWidth()
								.padding(start = 44.dp, top = 6.dp),
						contentAlignment = Alignment.TopStart,
				) {
					// Options can be picked only while online and while the conversation is still
					// open.
					FormOptionButtons(
							options = options,
							onOptionSelected = remember(chatViewModel, formDetails, context, message) {
								AIResponseOptionHandler(chatViewModel, formDetails, context, message)
							},
							isEnabled = chatViewModel.isOnline.value && !chatViewModel.isConvClosed.value
					)
				}
			}
		}
	}
}
