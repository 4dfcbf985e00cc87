/*
 * Immutable holder pairing an Int id with two strings, text and value.
 */
package com.evdevex.bolddeskandroidchatSDK.models

data class ActionItem(
    //Gets the id for the quick action item.
    val id: Int,

    //Gets the text for the quick action item.
    val text: String,

    //Gets the value for the quick action item.
    val value: String
)
