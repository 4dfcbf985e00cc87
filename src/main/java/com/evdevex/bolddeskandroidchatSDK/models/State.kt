/*
 * Pairs a conversation state id with the category that state belongs to, like Status.
 */
package com.evdevex.bolddeskandroidchatSDK.models

data class State(
    val id: Int,
    val statusCategory: StatusCategory? = null
)
