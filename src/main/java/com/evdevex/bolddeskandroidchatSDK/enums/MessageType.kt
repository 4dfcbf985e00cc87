/*
 * Message kinds keyed by the string code of the chatdata type attribute; from returns the constant
 * with an exactly equal code, or null for unknown or null input.
 */
package com.evdevex.bolddeskandroidchatSDK.enums

/**
 * Represents the type of a chat message.
 */
enum class MessageType(val value: String) {
    Text("1"),
    Image("2"),
    ChatStates("3"),
    Form("4"),
    FieldUpdate("5"),
    AssigneeFieldUpdate("6"),
    FieldValues("17");

    companion object {
        fun from(value: String?): MessageType? = MessageType.entries.find { it.value == value }
    }
}
