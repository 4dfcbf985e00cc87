/*
 * Groups the chat, knowledge base, widget, offline, launcher, privacy and AI settings; only
 * sections and aiSettings are nullable, defaulting to null.
 */
package com.evdevex.bolddeskandroidchatSDK.models

data class SettingsModel (
    val chatSettings: ChatSettings,
    val knowledgeBase: KnowledgeBase,
    val widgetSettings: WidgetSettings,
    val sections: Sections? = null,
    val offlineSettings: OfflineSettings,
    val launcherSettings: LauncherSettings,
    val chatPrivacyPolicySettings: ChatPrivacyPolicySettings,
    val aiSettings: AiSettings? = null
)
