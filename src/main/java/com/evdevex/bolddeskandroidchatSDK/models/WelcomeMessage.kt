/*
 * Carries a welcome message's text together with its integer id.
 */
package com.evdevex.bolddeskandroidchatSDK.models

data class WelcomeMessage(
    val id: Int,
    val message: String
)
