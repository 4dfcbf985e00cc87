/*
 * Asks the API whether the current conversation may send a message, and returns false after
 * handling any failed call.
 */
package com.evdevex.bolddeskandroidchatSDK.viewmodel

import com.evdevex.bolddeskandroidchatSDK.common.handleApiException

internal  class CanSendMessageCheck(
    private val viewModel: ChatViewModel
) {
    suspend operator fun invoke(): Boolean {
        val canSendMessageResult = viewModel.apiService.getCanSendMessage(viewModel.xmppServer.conversationID)
        if (!canSendMessageResult.isSuccess) {
            handleApiException(canSendMessageResult)
            return false
        }
        val raw = canSendMessageResult.data?.toString()?.trim()?.lowercase()
        // Any data whose text contains "true" in any case, such as a quoted "TRUE", counts as yes.
        return raw == "true" || raw?.contains("true") == true
    }
}
