package com.evdevex.bolddeskandroidchatSDK.enums

/**
 * Represents the type of the requester: an anonymous visitor or a known user.
 */
enum class RequesterType(val value: Int) {
    Visitor(0),
    User(1)
}
