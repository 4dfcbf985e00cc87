/*
 * Counterpart of the show task: invoke resets canShowOfflineForm to false.
 */
package com.evdevex.bolddeskandroidchatSDK.viewmodel

internal class ChatViewOpenOfflineFormHide(private val viewModel: ChatViewModel) { operator fun invoke() { viewModel.canShowOfflineForm.value = false } }
