/*
 * Acts on a ticket id in one of two ways. When isLink is set, it opens that ticket's support page
 * in a viewer app. Otherwise it marks the ticket as created on the shared ChatViewModel, sets the
 * offline notice when needed, and may end the chat.
 */
package com.evdevex.bolddeskandroidchatSDK.viewmodel

import android.content.Intent
import android.net.Uri

import com.evdevex.bolddeskandroidchatSDK.common.ErrorLog
import com.evdevex.bolddeskandroidchatSDK.services.ApiEndpoints

internal class CreatedTicketAction (
    private val isLink: Boolean,
    private val ticketId: Int,
    private val viewModel: ChatViewModel,
    private val isCallEndChat: Boolean,
    private val aiResponseValue: String
)
{
    fun invoke() {
        if (isLink) {
            try {
                val url = "${ApiEndpoints.BASE_URL}/support/tickets/$ticketId"
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
                    // The view model's context may not be an activity, and this flag lets it start
                    // the viewer anyway; any failure, such as no app for the link, is only logged.
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                viewModel.appContext.startActivity(intent)
            } catch (ex: Exception) {
                ErrorLog.logException(ex, true)
            }
        } else {
            try {
                if (viewModel.isOfflineAndAiNotEnabled()) {
                    viewModel.showOfflineMessage.value = true
                    viewModel.offlineTicketId.value = ticketId.toString()
                    viewModel.offlineTicketLink.value = "${ApiEndpoints.BASE_URL}/support/tickets/$ticketId"
                }
                viewModel.hasTicketCreated.value = true

                // End conversation/call if applicable
                if (viewModel.conversationId.value.isNotBlank()) {
                    if (isCallEndChat) {
                        viewModel.handleEndChat(aiResponseValue)
                    }
                }
            } catch (ex: Exception) {
                ErrorLog.logException(ex, true)
            }
        }

    }
}
