/*
 * Immutable agent record where only displayName and id must be non-null.
 */
package com.evdevex.bolddeskandroidchatSDK.models

data class IAgentInfo(
    val displayName: String,
    val id: Int,
    val shortCode: String?,
    val colorCode: String?,
    val profileImageUrl: String?,
    val isAIAgent: Boolean?,
)
