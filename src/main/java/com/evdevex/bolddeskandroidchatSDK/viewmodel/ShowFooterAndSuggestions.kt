/*
 * Invoking it always shows the message footer, and raises the suggestion flag only when
 * suggestions are enabled and the list is non-empty.
 */
package com.evdevex.bolddeskandroidchatSDK.viewmodel

import com.evdevex.bolddeskandroidchatSDK.models.ActionItem

internal class ShowFooterAndSuggestions(private val viewModel: ChatViewModel, private val enableSuggestions: Boolean, private val suggestions: List<ActionItem>) {
    /**
     * With suggestions disabled or the list empty, showSuggestionOptions keeps its prior value,
     * because it is never set to false here.
     */
    operator fun invoke() { viewModel.canShowMsgFooter.value = true; if (enableSuggestions && suggestions.isNotEmpty()) viewModel.showSuggestionOptions.value = true }
}
