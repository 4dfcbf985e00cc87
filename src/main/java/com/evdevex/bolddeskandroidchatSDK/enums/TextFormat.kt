package com.evdevex.bolddeskandroidchatSDK.enums

/**
 * Represents the text format of a message, matched against the chatdata format attribute.
 */
enum class TextFormat(val value: String) {
    None("none"),
    HTML("html")
}
