package com.evdevex.bolddeskandroidchatSDK.models

/**
 * =====================================================================================
 * ConversationStatusRequest
 * -------------------------------------------------------------------------------------
 * Represents the request body sent to check the current visitor/user
 * conversation status.
 * =====================================================================================
 */
data class ConversationStatusRequest(

    /**
     * Unique identifier of the requester (visitor or customer).
     */
    val requesterId: String,

    /**
     * Application token for API authentication.
     */
    val appToken: String,

    /**
     * Visitor session identifier.
     */
    val sessionId: String?,

    /**
     * Email address used to identify the visitor.
     */
    val email: String? = null,

    /**
     * Token used for authenticated sessions.
     */
    val userToken: String? = null
)
