/*
 * Pairs a token string with its jid and an expiry kept as text.
 */
package com.evdevex.bolddeskandroidchatSDK.models

data class Token (
    val jid: String,
    val token: String,
    val expiresOn: String
)
