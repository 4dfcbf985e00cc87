/*
 * Holds the parameters for a conversation call. Only widgetId must be non-null, and optional
 * fields default to null, so each caller sets just what it needs.
 */
package com.evdevex.bolddeskandroidchatSDK.models

/**
 * requesterId, conversationId, requestedBy and requesterType have no default, so every caller must
 * pass them, even as null.
 */
data class ConversationRequest(
    val requesterId: String?,
    val widgetId: String,
    val conversationId: String?,
    val sessionId: String? = null,
    val requestedBy: RequestedBy?,
    val requesterType: Int?,
    val requiresToken: Boolean? = null,
    val formMessageId: String? = null,
    val requesterMessage: RequesterMessage? = null,
    val chatWelcomeMessageIds: List<ChatWelcomeMessageInfo>? = null,
    val suggestionValue: String? = null,
    val stickyButtonValue: String? = null,
    val confirmationMessage: String? = null,
    val fields: Map<String, Any?>? = null,
    val userToken: String? = null,
    val appToken: String? = null,
    val considerSuggestionAsFAQ: Boolean? = null,
    val userDeviceToken: UserDeviceToken? = null
)
