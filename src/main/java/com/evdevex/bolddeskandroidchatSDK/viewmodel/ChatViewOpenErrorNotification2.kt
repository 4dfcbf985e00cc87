/*
 * Same action as the other error notifier: invoke only raises SomethingWentWrong through the view
 * model.
 */
package com.evdevex.bolddeskandroidchatSDK.viewmodel

import com.evdevex.bolddeskandroidchatSDK.enums.NotificationType

internal class ChatViewOpenErrorNotification2(private val viewModel: ChatViewModel) { operator fun invoke() { viewModel.showNotification(NotificationType.SomethingWentWrong) } }
