package com.evdevex.bolddeskandroidchatSDK.models

/**
 * =====================================================================================
 * ConversationStatus
 * -------------------------------------------------------------------------------------
 * Represents status metadata of a conversation.
 * =====================================================================================
 */
data class ConversationStatus(
    val id: Int? = null,

    /**
     * Category information associated with the status.
     */
    val statusCategory: ConversationStatusCategory? = null
)
