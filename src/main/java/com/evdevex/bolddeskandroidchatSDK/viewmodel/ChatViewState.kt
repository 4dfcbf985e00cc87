/*
 * Holds mutable flags for widget setup, chat start, start-button loading and welcome messages.
 */
package com.evdevex.bolddeskandroidchatSDK.viewmodel

data class ChatViewState(
    var widgetInitialized: Boolean = false,
    var isChatStarted: Boolean = false,
    var isChatStartBtnLoading: Boolean = false,
    var welcomeMessagesDisplayed: Boolean = false
)
