/*
 * Snapshot of the latest chat message; every field defaults to null and may be absent.
 */
package com.evdevex.bolddeskandroidchatSDK.models

data class LastMessage(
    val message: String? = null,
    val statusId: Int? = null,
    val createdAt: String? = null,
    val agentId: Int? = null,
    val visibilityId: Int? = null,
    val senderName: String? = null,
)
