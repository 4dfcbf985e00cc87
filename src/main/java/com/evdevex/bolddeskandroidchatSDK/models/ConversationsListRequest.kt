package com.evdevex.bolddeskandroidchatSDK.models

/**
 * =====================================================================================
 * ConversationsListRequest
 * -------------------------------------------------------------------------------------
 * Represents the request body sent to retrieve a list of conversations
 * associated with a user, with optional pagination and total count.
 * =====================================================================================
 */
data class ConversationsListRequest(
    val requesterId: String? = null,
    val email: String? = null,
    val userToken: String? = null,
    val jid: String? = null,
    val jidType: Int? = null,
    val sessionId: String? = null,
    val page: Int? = null,
    val perPage: Int? = null,
    val requiresCount: Boolean? = null,
    val appToken: String
)
