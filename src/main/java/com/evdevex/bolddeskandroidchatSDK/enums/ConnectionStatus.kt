/*
 * Connection lifecycle states, identified only by constant name, with no code.
 */
package com.evdevex.bolddeskandroidchatSDK.enums

/**
 * Enum class representing the possible states of a connection.
 */
enum class ConnectionStatus {
    Connecting,
    Connected,
    Disconnected,
    Failed
}
