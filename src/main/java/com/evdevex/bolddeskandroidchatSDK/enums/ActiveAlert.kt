/*
 * Identifies which of two chat alerts is active, by constant name alone with no backing value.
 */
package com.evdevex.bolddeskandroidchatSDK.enums

/**
 * Represents the currently active alert in the chat interface.
 *
 * @property EmailTranscript The email transcript alert is active.
 * @property EndChat The end chat alert is active.
 */
enum class ActiveAlert {
    EmailTranscript,
    EndChat
}
