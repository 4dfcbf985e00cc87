/*
 * Holds the pre-chat form's fields and message, both defaulting to empty.
 */
package com.evdevex.bolddeskandroidchatSDK.models

data class PreChatFormDetails(
    val fields: List<PreChatFormFieldOrder> = emptyList(),
    val preChatFormMessage: String = ""
)
