/*
 * When invoked, empties both the message list and the welcome message id collection together.
 */
package com.evdevex.bolddeskandroidchatSDK.viewmodel

internal class ClearConversationMessages(private val viewModel: ChatViewModel) { operator fun invoke() { viewModel.messages.clear(); viewModel.chatWelcomeMessageIds.clear() } }
