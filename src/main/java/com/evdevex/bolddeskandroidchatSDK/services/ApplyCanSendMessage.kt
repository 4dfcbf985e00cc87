/*
 * Combines a server send-permission string with three view-model flags into the footer visibility
 * flag, then turns suggestion input back on.
 */
package com.evdevex.bolddeskandroidchatSDK.services

/**
 * Handles the message event by updating the UI state based on the send permission, user block,
 * conversation closure and activity state.
 *
 * The message footer is shown only when sending is allowed, the user is not blocked, the
 * conversation is not closed and the chat is active. Input for suggestions is re-enabled afterwards.
 */
internal suspend fun XmppServer.applyCanSendMessage(canSendMessageAttr: String) {
  // The match ignores case, so "True" grants sending while "1" or "yes" do not.
  val canSendMessage = canSendMessageAttr.equals("true", ignoreCase = true)
  val isUserBlocked = chatViewModel.isUserBlocked.value
  val isConvClosed = chatViewModel.isConvClosed.value
  val isActive = chatViewModel.isActive.value
  chatViewModel.canShowMsgFooter.value = canSendMessage && !isUserBlocked && !isConvClosed && isActive

  chatViewModel.disableInputForSuggestions.value = false
}
