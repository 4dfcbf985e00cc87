/*
 * Identifies one pre-chat field by API name, numeric ID and display order.
 */
package com.evdevex.bolddeskandroidchatSDK.models

data class PreChatFormFieldOrder(
    val apiName: String,
    val fieldId: Long,
    val fieldOrder: Int
)
