/*
 * Invoking it sets the view model's canShowOfflineForm flag to true.
 */
package com.evdevex.bolddeskandroidchatSDK.viewmodel

private class ChatViewOpenOfflineFormShow(private val viewModel: ChatViewModel) { fun invoke() { viewModel.canShowOfflineForm.value = true } }
