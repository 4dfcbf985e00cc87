/*
 * Immutable chat status record; requestedByUserId and requesterType default to null, so callers
 * may omit them.
 */
package com.evdevex.bolddeskandroidchatSDK.models

data class IChatStatusInfo(
    val status: Status,
    val state: State,
    val isActive: Boolean,
    val canStartNew: Boolean,
    val isAssignedToAIAgent: Boolean,
    val canReopen: Boolean,
    val requestedByUserId: Int? = null,
    val requesterType: Int? = null,
)
