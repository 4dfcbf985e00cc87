package com.evdevex.bolddeskandroidchatSDK.models

import com.evdevex.bolddeskandroidchatSDK.enums.SuggestionType

/**
 * Represents the configuration for chat settings within the conversational view.
 * It includes welcome messages, sticky and footer buttons, and various interface behavior settings.
 *
 * @property suggestions Defines the default suggested action items in a conversational view after a resolved
 *                       conversation.
 * @property displayOption Sets the position of the conversation's engagement widget.
 *                         It can be either on the right or on the left side of the application area.
 * @property welcomeMessages Gets or sets the values from which a welcome message is displayed on a conversation's
 *                           engagement widget when the application window loads.
 * @property enableSuggestions Specifies whether suggestions are enabled in the conversational view.
 * @property confirmationMessage Returns confirmation message of conversation.
 * @property footerActionButtons Defines the action buttons shown in the footer of the conversational view.
 * @property enableFooterActionButtons Specifies whether to show the bottom-right buttons, such as:
 *                                     - **Start New Conversation**
 *                                     - **End Conversation**
 *                                     - **Chat Transcript**
 *                                     - **Rate Conversation**.
 * @property suggestionType Returns the suggestion type of the conversation.
 * @property enableStickyButtons Specifies whether to show the sticky buttons.
 * @property disableInputForSuggestions Specifies whether to disable the message box when the suggestion type is
 *                                      **ActionList**.
 * @property stickyButtons Defines the sticky action items in a conversational view.
 * @property preChatFormDetails Represents the details required to configure the pre-chat forms
 *                              for a conversation. This includes the elements and their properties to be displayed
 *                              in the pre-chat forms.
 */
data class ChatSettings(
    val suggestions: List<ActionItem>,
    val displayOption: Int,
    val welcomeMessages: List<WelcomeMessage>,
    val enableSuggestions: Boolean,
    val confirmationMessage: String,
    val footerActionButtons: List<String>,
    val enableFooterActionButtons: Boolean,
    var suggestionType: SuggestionType?,
    val enableStickyButtons: Boolean,
    val disableInputForSuggestions: Boolean,
    val stickyButtons: List<ActionItem>,
    val preChatFormDetails: PreChatFormDetails? = null
)
