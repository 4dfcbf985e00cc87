/*
 * Counterpart of EnableOfflineForm: invoke resets canShowOfflineForm to false.
 */
package com.evdevex.bolddeskandroidchatSDK.viewmodel

internal class DisableOfflineForm(private val viewModel: ChatViewModel) { operator fun invoke() { viewModel.canShowOfflineForm.value = false } }
