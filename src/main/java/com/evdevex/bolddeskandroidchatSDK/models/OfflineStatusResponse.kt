/*
 * Pairs an offline flag with an AI-agent flag, both non-null.
 */
package com.evdevex.bolddeskandroidchatSDK.models

data class OfflineStatusResponse(
    val isOffline: Boolean,
    val aiAgentEnabled: Boolean
)
