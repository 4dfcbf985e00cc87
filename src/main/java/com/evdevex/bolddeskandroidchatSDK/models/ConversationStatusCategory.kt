package com.evdevex.bolddeskandroidchatSDK.models

/**
 * =====================================================================================
 * ConversationStatusCategory
 * -------------------------------------------------------------------------------------
 * Represents the higher-level grouping of a conversation status.
 * =====================================================================================
 */
data class ConversationStatusCategory(
    /**
     * Unique identifier of the conversation status category.
     */
    val id: Int? = null
)
