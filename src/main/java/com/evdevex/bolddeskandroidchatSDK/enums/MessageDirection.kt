package com.evdevex.bolddeskandroidchatSDK.enums

/**
 * Represents the direction of a message: sent by the user or received from an agent.
 */
enum class MessageDirection {
    Sent,
    Received
}
