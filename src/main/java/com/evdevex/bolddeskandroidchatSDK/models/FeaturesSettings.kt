/*
 * Boolean feature flags: enableMultipleConversations alone is optional and defaults to false,
 * while the other three are required.
 */
package com.evdevex.bolddeskandroidchatSDK.models

data class FeaturesSettings (
    val endChat: Boolean,
    val emailTranscript: Boolean,
    val enableMultipleConversations: Boolean? = false,
    val downloadTranscript: Boolean
)
