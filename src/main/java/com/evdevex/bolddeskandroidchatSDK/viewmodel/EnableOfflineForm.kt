/*
 * Invoking it sets the view model's canShowOfflineForm flag to true.
 */
package com.evdevex.bolddeskandroidchatSDK.viewmodel

internal class EnableOfflineForm(private val viewModel: ChatViewModel) { operator fun invoke() { viewModel.canShowOfflineForm.value = true } }
