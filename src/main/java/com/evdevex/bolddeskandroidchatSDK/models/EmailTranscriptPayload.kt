/*
 * Bundles the app token, conversation id and requester id into one immutable value.
 */
package com.evdevex.bolddeskandroidchatSDK.models

data class EmailTranscriptPayload (
    val appToken: String,
    val conversationId: String,
    val requesterId: String
)
