/*
 * Lists chat conversation states with their string codes; from resolves a code to its constant by
 * exact match and returns null for unknown or null input. Codes mix words ("active", "gone") with
 * numbers.
 */
package com.evdevex.bolddeskandroidchatSDK.enums

/**
 * Represents the various states of a chat conversation.
 *
 * @property Active The chat conversation is active.
 * @property Gone The chat conversation has ended or is inactive.
 * @property Open The conversation is open and active.
 * @property Hold The conversation is on hold.
 * @property Closed The conversation is closed.
 * @property Deleted The conversation has been deleted.
 * @property Spam The conversation is marked as spam.
 * @property Restored The conversation was restored.
 * @property Composing The user or agent is composing a message.
 * @property Thinking The agent is in a thinking or processing state.
 * @property TypingStopped The user has stopped typing.
 */
enum class ChatStates(val value: String) {
    Active("active"),
    Gone("gone"),
    Open("1"),
    Hold("2"),
    Closed("3"),
    Deleted("4"),
    Spam("5"),
    Restored("6"),
    Composing("7"),
    Thinking("8"),
    TypingStopped("9"),
    /**
     * Codes jump from "9" to "11", so "10" resolves to null.
     */
    ClearChatSession("11"),
    StartMessaging("12");

    companion object {
        /**
         * Matching is case-sensitive, so "Active" returns null.
         */
        fun from(value: String?): ChatStates? = ChatStates.entries.find { it.value == value }
    }
}
