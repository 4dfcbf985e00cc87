/*
 * When invoked, stores the agent info given at construction into the view model's
 * offlineAgentInfo, replacing any earlier value.
 */
package com.evdevex.bolddeskandroidchatSDK.viewmodel

import com.evdevex.bolddeskandroidchatSDK.models.IAgentInfo

private class ChatViewOpenOfflineAgentSet(private val viewModel: ChatViewModel, private val systemInfo: IAgentInfo) { fun invoke() { viewModel.offlineAgentInfo.value = systemInfo } }
