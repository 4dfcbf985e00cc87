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
internal suspend fun XmppServer.onMessageEventHandler6(canSendMessageAttr: String) {
  // The match ignores case, so "True" grants sending while "1" or "yes" do not.
  val canSendMessage = canSendMessageAttr.equals("true", ignoreCase = true)
  // These casts throw unless each value is a non-null Boolean, and a throw leaves both flags
  // unchanged.
  val userBlocksNew = chatViewModel.isUserBlocked.value as Boolean
  val convClosesNew = chatViewModel.isConvClosed.value as Boolean
  val activeNew = chatViewModel.isActive.value as Boolean
  chatViewModel.canShowMsgFooter.value = canSendMessage && !userBlocksNew && !convClosesNew && activeNew

  chatViewModel.disableInputForSuggestions.value = false
}
