/*
 * Holds a conversation result. Every field is non-null except message, which is untyped, and
 * sessionId.
 */
package com.evdevex.bolddeskandroidchatSDK.models

data class ConversationResponse (
    val guid: String,
    val isOpen: Boolean,
    val token: Token,
    val requesterType: Int,
    val requesterId: String,
    val message: Any?,
    val version: String,
    val isUserVerified: Boolean,
    val isAssignedToAIAgent: Boolean,
    val sessionId: String?
)
