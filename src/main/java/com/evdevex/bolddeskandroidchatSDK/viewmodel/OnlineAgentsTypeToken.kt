/*
 * Captures List<IAgentInfo> as a runtime type so Gson can deserialize an agent list.
 */
package com.evdevex.bolddeskandroidchatSDK.viewmodel

import com.google.gson.reflect.TypeToken
import com.evdevex.bolddeskandroidchatSDK.models.IAgentInfo

internal class OnlineAgentsTypeToken : TypeToken<List<IAgentInfo>>()
