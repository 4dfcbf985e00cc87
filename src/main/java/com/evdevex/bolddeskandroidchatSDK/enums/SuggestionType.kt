package com.evdevex.bolddeskandroidchatSDK.enums

/**
 * Represents how suggestions are shown in the conversational view.
 */
enum class SuggestionType {
    ActionList
}
