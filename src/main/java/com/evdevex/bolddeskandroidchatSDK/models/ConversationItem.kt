package com.evdevex.bolddeskandroidchatSDK.models

/**
 * Update class which provides update related information for the selected conversation.
 *
 * @property conversationId Represents the ID of the conversation.
 * @property lastMessage Represents the last message information.
 * @property assignedAgent Specifies the details of the agent who assigned to the conversation.
 * @property status Represents the status of a conversation.
 * @property hasUnreadMessage Indicates whether the conversation has an unread message.
 */
data class ConversationItem(
    val conversationId: String? = null,
    val lastMessage: LastMessage? = null,
    val assignedAgent: IAgentInfo? = null,
    val status: ConversationStatus? = null,
    val hasUnreadMessage: Boolean = false
)
