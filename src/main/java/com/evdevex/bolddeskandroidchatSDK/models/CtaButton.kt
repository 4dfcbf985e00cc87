/*
 * Holds a button's display text and the URL it points to.
 */
package com.evdevex.bolddeskandroidchatSDK.models

data class CtaButton(
    val text: String,
    val url: String
)
