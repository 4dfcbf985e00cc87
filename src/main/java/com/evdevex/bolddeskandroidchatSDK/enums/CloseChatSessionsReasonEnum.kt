/*
 * Close reasons whose string values are identical to their constant names.
 */
package com.evdevex.bolddeskandroidchatSDK.enums

/**
 * Enum class representing the reasons for closing chat sessions.
 */
enum class CloseChatSessionsReasonEnum(val value: String) {
    Blocked("Blocked"),
    Deleted("Deleted");
}
