/*
 * Holds a status category identified only by its integer id.
 */
package com.evdevex.bolddeskandroidchatSDK.models

data class StatusCategory(
    val id: Int
)
