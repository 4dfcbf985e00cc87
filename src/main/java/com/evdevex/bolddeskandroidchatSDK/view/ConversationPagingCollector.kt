/*
 * Turns (last visible index, total item count) pairs from a scrolling list into append-mode page
 * fetches on the chat view model, gated by its loading and has-more flags.
 */
package com.evdevex.bolddeskandroidchatSDK.view

import com.evdevex.bolddeskandroidchatSDK.BoldDeskChatSDK
import com.evdevex.bolddeskandroidchatSDK.models.ConversationItem
import com.evdevex.bolddeskandroidchatSDK.viewmodel.ChatViewModel
import kotlinx.coroutines.flow.FlowCollector

// Requests the next page of conversations once the last item of the list becomes visible.
internal class ConversationPagingCollector(
    private val conversations: List<ConversationItem>,
    private val chatViewModel: ChatViewModel
) : FlowCollector<Pair<Int, Int>> {
    override suspend fun emit(value: Pair<Int, Int>) {
        val (lastVisibleIndex, totalItemsCount) = value
        // An empty list count returns early, so no page request fires before any items exist.
        if (totalItemsCount <= 0) return
        // With 20 items, index 19 triggers loading, while index 18 does not.
        val shouldLoadMore = lastVisibleIndex >= totalItemsCount - 1
        if (shouldLoadMore &&
            conversations.isNotEmpty() &&
            !chatViewModel.isLoadingMoreConversations.value &&
            chatViewModel.hasMoreConversations.value
        ) {
            val appToken = BoldDeskChatSDK.getAppToken()
            // A null or blank app token skips the fetch entirely.
            if (!appToken.isNullOrBlank()) {
                val nextPage = chatViewModel.conversationsCurrentPage.value + 1
                chatViewModel.fetchConversationsListWithPayload(appToken = appToken, page = nextPage, append = true)
            }
        }
    }
}
