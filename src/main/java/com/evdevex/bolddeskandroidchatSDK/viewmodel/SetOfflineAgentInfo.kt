/*
 * When invoked, stores the agent info given at construction into the view model's
 * offlineAgentInfo, replacing any earlier value.
 */
package com.evdevex.bolddeskandroidchatSDK.viewmodel

import com.evdevex.bolddeskandroidchatSDK.models.IAgentInfo

internal class SetOfflineAgentInfo(private val viewModel: ChatViewModel, private val systemInfo: IAgentInfo) { operator fun invoke() { viewModel.offlineAgentInfo.value = systemInfo } }
