/*
 * Pairs a server version string with its accompanying date-time string.
 */
package com.evdevex.bolddeskandroidchatSDK.models

data class ServerVersionResponse(
    val dateTime: String,
    val version: String
)
