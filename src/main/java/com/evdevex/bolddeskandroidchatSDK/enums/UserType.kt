package com.evdevex.bolddeskandroidchatSDK.enums

/**
 * Represents the type of a message sender.
 */
enum class UserType {
    Agent,
    Customer
}
