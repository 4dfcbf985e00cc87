/*
 * Wraps a conversation click callback as a no-argument function that passes the stored
 * conversation's id.
 */
package com.evdevex.bolddeskandroidchatSDK.view

import com.evdevex.bolddeskandroidchatSDK.models.ConversationItem

internal class ConversationClickAction(
    private val onConversationClick: (String) -> Unit,
    private val conv: ConversationItem
) : () -> Unit {
    override fun invoke() {
        conv.conversationId?.let(onConversationClick)
    }
}
