/*
 * Collects the list's top visible index; when it reaches 0 and the first message is archived with
 * a non-empty archive ID, asks the view model for more archived messages.
 */
package com.evdevex.bolddeskandroidchatSDK.view

import com.evdevex.bolddeskandroidchatSDK.viewmodel.ChatViewModel
import kotlinx.coroutines.flow.FlowCollector

internal class ChatContentTopIndexCollector(private val chatViewModel: ChatViewModel) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        if (value == 0) {
            val topMsg = chatViewModel.messages.firstOrNull()
            val archiveId = topMsg?.archiveId
            if (topMsg?.isArchived == true && !archiveId.isNullOrEmpty()) {
                chatViewModel.loadMoreArchivedMessages(archiveId)
            }
        }
    }
}
