package com.evdevex.bolddeskandroidchatSDK.models

/**
 * =============================================================================================
 * ConversationsListResponse
 * ---------------------------------------------------------------------------------------------
 * Response model returned when fetching the list of conversations
 * associated with a user or visitor.
 * =============================================================================================
 */
data class ConversationsListResponse(

    /**
     * Indicates whether the UI should allow starting a new conversation.
     */
    val isShowStartNewConversation: Boolean = true,

    /**
     * List of conversations returned by the API.
     */
    val conversationList: List<ConversationItem> = emptyList(),

    /**
     * Token returned with the response.
     */
    val token: Token? = null,

    /**
     * Unique identifier of the requesting user or visitor.
     */
    val requesterId: String? = null,

    /**
     * Indicates whether the requester is a user.
     */
    val isRequesterUser: Boolean = false,

    /**
     * Total number of conversations for the requester.
     */
    val count: Int? = null
)
