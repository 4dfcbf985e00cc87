/*
 * Counterpart of the show task: invoke resets canShowOfflineForm to false.
 */
package com.evdevex.bolddeskandroidchatSDK.viewmodel

private class ChatViewOpenOfflineFormHide(private val viewModel: ChatViewModel) { fun invoke() { viewModel.canShowOfflineForm.value = false } }
