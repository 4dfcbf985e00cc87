/*
 * Immutable configuration for a chat widget, bundling identifiers, endpoints, language, branding,
 * nested settings and feature flags.
 */
package com.evdevex.bolddeskandroidchatSDK.models

/**
 * Only brandOptionId is nullable and defaulted, so callers may omit it; every other field must be
 * supplied.
 */
data class WidgetConfig(
    val widgetId: String,
    val toJid: String,
    val api: String,
    val chatServer: String,
    val language: String,
    val brandName: String,
    val brandOptionId: Int? = null,
    val notificationAudioURL: String,
    val isMultiLanguageEnabled: Boolean,
    val settings: SettingsModel,
    val generalSettings: GeneralSettings,
    val isOffline: Boolean,
    val isAIEnabled: Boolean,
    val isKbEnabled: Boolean
)
