/*
 * Pairs a status id with the category that status belongs to.
 */
package com.evdevex.bolddeskandroidchatSDK.models

data class Status(
    val id: Int,
    val statusCategory: StatusCategory
)
