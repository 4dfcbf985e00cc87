/*
 * Rebuilds a pre-chat form view model's fields from raw form fields, looks up the system user's
 * agent info, then runs dependency loading, defaults, SDK prefill and display conditions in that
 * order.
 */
package com.evdevex.bolddeskandroidchatSDK.viewmodel

import com.evdevex.bolddeskandroidchatSDK.models.PreChatFormField
import com.evdevex.bolddeskandroidchatSDK.models.PreChatMappers

import kotlinx.coroutines.async
import kotlinx.coroutines.supervisorScope

internal suspend fun PreChatFormViewModel.loadPreChatFieldsSupervised(
    preChatFields: List<PreChatFormField>
) = supervisorScope {
    // Inside supervisorScope, a failure here does not cancel the caller's scope, and await
    // rethrows it.
    val fieldsJob = async {
        val mapped = PreChatMappers.mapFields(preChatFields, chatViewModel.localizedContext)
        // Clearing first means a repeated load replaces the fields instead of appending to them.
        fields.clear()
        fields.addAll(mapped)
        agent.value = chatViewModel.getAgentInfo(chatViewModel.systemUserId)
        loadPreChatFormFieldDependencies()
        // Defaults are set before SDK values are prefilled, and display conditions are applied
        // last to the resulting values.
        setDefaultValues()
        prefillFromSdkValues()
        applyDisplayConditions()
    }
    fieldsJob.await()
}
