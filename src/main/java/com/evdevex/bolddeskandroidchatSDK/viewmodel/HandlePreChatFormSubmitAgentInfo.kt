/*
 * Looks up agent info for systemUserId and stores it on the matching entry in messages.
 */
package com.evdevex.bolddeskandroidchatSDK.viewmodel

import com.evdevex.bolddeskandroidchatSDK.models.Message

/**
 * A helper function of handlePreChatFormSubmit that attaches the agent info to the form message.
 *
 */
internal suspend fun ChatViewModel.updateAgentInfoOnFormMessage(agentFormMessage: Message){
    try {
        val agentInfo = getAgentInfo(systemUserId)
        // Matched by id; if no entry has it, index is -1 and the list stays unchanged.
        val index = messages.indexOfFirst { it.id == agentFormMessage.id }
        if (index != -1) {
            messages[index] = messages[index].copy(agentInfo = agentInfo)
        }
    } catch (e: Exception) {
        // Failures are ignored.
    }
}
