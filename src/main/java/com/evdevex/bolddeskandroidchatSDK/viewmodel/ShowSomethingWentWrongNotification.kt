/*
 * Invoking it asks the view model to show the generic SomethingWentWrong notification and changes
 * nothing else.
 */
package com.evdevex.bolddeskandroidchatSDK.viewmodel

import com.evdevex.bolddeskandroidchatSDK.enums.NotificationType

internal class ShowSomethingWentWrongNotification(private val viewModel: ChatViewModel) { operator fun invoke() { viewModel.showNotification(NotificationType.SomethingWentWrong) } }
