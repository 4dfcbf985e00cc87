/*
 * Holder for a message preview's text, sender label, optional icon, media flag and content
 * description.
 */
package com.evdevex.bolddeskandroidchatSDK.view

internal data class MessagePreview(
    val text: String = "",
    val senderLabel: String = "",
    val icon: String? = null,
    val isMedia: Boolean = false,
    val contentDescription: String? = null
)
