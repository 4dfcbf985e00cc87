/*
 * Invoking it asks the view model to show the generic SomethingWentWrong notification and changes
 * nothing else.
 */
package com.evdevex.bolddeskandroidchatSDK.viewmodel

import unnamed.NotificationType

private class ChatViewOpenErrorNotification(private val viewModel: ChatViewModel) { fun invoke() { viewModel.showNotification(NotificationType.SomethingWentWrong) } }
