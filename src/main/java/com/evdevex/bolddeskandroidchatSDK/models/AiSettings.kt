/*
 * Groups nullable AI agent settings, so any value may be absent.
 */
package com.evdevex.bolddeskandroidchatSDK.models

data class AiSettings(
    val enableAIAgent: Boolean?,
    val handoverMode: Int?,
    val aiAgentUserId: Int?,
    val aiThinkingMessage: String?)
