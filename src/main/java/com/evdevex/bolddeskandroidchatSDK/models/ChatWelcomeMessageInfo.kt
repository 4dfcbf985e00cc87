package com.evdevex.bolddeskandroidchatSDK.models

/**
 * Gets or sets the values from which a welcome message is displayed on a conversation's engagement widget
 *              when the application window loads.
 *
 * @property id Represents the message ID of the conversation.
 * @property guid Represents the message GUID of the conversation.
 * @property message Get or sets a welcome message to be displayed on a conversation engagement widget.
 */
data class ChatWelcomeMessageInfo(
    val id: Int,
    val guid: String,
    val message: String? = null
)
