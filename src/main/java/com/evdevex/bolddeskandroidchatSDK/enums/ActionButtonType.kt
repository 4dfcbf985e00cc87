/*
 * Maps kinds of chat action buttons to integer codes, with none as code 0 and suggestionFAQ as
 * code 3 after footer.
 */
package com.evdevex.bolddeskandroidchatSDK.enums

/**
 * Represents the types of action buttons that can be displayed in the chat window.
 *
 * @property suggestion A suggestion button.
 * @property footer A footer button.
 */
enum class ActionButtonType(val value: Int) {
    none(0),
    suggestion(1),
    footer(2),
    suggestionFAQ(3)
}
