/*
 * Holds the same three required strings as EmailTranscriptPayload, in the same order.
 */
package com.evdevex.bolddeskandroidchatSDK.models

data class EndChatPayload (
    val appToken: String,
    val conversationId: String,
    val requesterId: String
)
