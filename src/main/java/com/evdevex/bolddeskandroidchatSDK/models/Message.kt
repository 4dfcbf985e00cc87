package com.evdevex.bolddeskandroidchatSDK.models

import com.evdevex.bolddeskandroidchatSDK.enums.ActionButtonType
import com.evdevex.bolddeskandroidchatSDK.enums.ChatStates
import com.evdevex.bolddeskandroidchatSDK.enums.DeliveryStatus
import com.evdevex.bolddeskandroidchatSDK.enums.MessageDirection
import com.evdevex.bolddeskandroidchatSDK.enums.MessageType
import com.evdevex.bolddeskandroidchatSDK.enums.TextFormat
import com.evdevex.bolddeskandroidchatSDK.enums.UserType

/**
 * The [Message] class serves as a representation of the message.
 */
data class Message(

    /**
     * Get or sets the AgentID for the messages sent from agent.
     */
    var agentId: Int? = null,

    /**
     * Gets the ConversationID for the messages.
     */
    val conversationId: String? = null,

    /**
     * Gets the sender name of the message.
     */
    val from: String? = null,

    /**
     * Gets the ID of the message.
     */
    val id: String? = null,

    /**
     * Get or sets the content of the message.
     */
    var text: String? = null,

    /**
     * Get or sets the text format of the message.
     */
    var textFormat: TextFormat? = null,

    /**
     * Gets the receiver name of the message.
     */
    val to: String? = null,

    /**
     * Gets the visitor ID for the messages sent from visitor.
     */
    val requesterId: String? = null,

    /**
     * Gets the Requester type for the messages.
     */
    val requesterType: Int? = null,

    /**
     * Gets the type of the message sender.
     */
    val userType: UserType,

    /**
     * Gets the message type of the message.
     */
    val type: MessageType? = null,

    /**
     * Get or sets the attachment options of the message.
     */
    var IFiles: List<IFile>? = null,

    /**
     * Gets a value indicating whether the message is archived.
     */
    val isArchived: Boolean? = null,

    /**
     * Gets the date time of the message.
     */
    val time: String? = null,

    /**
     * Get or sets the chat states of the message.
     */
    var chatState: ChatStates? = null,

    /**
     * Get or sets the delivery status of the message.
     */
    var deliveryStatus: DeliveryStatus = DeliveryStatus.ToSent,

    /**
     * Get or sets a value indicating whether the message has a requested receipt.
     */
    var isReceiptRequested: Boolean = false,

    /**
     * Gets the direction of the message to be rendered.
     */
    val direction: MessageDirection? = null,

    /**
     * Get or sets whether the message has been retracted or not.
     */
    var isRetracted: Boolean? = null,

    /**
     * Get or sets whether the message has been replaced or not.
     */
    var isReplaced: Boolean? = null,

    /**
     * Get or sets the formDetails details of the message.
     */
    var formDetails: FormDetails? = null,

    /**
     * Get or sets the fieldValueDetails details of the message.
     */
    var fieldValueDetails: FieldValueDetails? = null,

    /**
     * Get or sets the time label of the message.
     */
    var timeLabel: String = "",

    /**
     * Get or sets IsNotificationMsg whether the message is notification or not.
     */
    var isNotificationMsg: Boolean? = null,

    /**
     * Get or sets the archiveId for the messages.
     */
    var archiveId: String? = null,

    /**
     * Get or sets the message is unSyncMessages or not.
     */
    var isUnsyncMessage: Boolean = false,

    /**
     * Get or sets the agentInfo in messages.
     */
    var agentInfo: IAgentInfo? = null,

    /**
     * Get or sets the actionbutton payload value.
     */
    var actionButtonValue: String? = null,

    /**
     * Get or sets the actionbutton type.
     */
    var actionButtonType: ActionButtonType? = null,

    /**
     * Get or sets whether the message is streaming or not.
     */
    var isStreaming: Boolean = false,

     /**
      * Gets or sets the current sequence id of message.
      */
    var currentSeq: Int? = null


)
