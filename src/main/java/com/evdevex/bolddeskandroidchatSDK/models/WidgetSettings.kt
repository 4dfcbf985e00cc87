/*
 * Holds a chat widget's appearance and behavior settings as one immutable value: colors, branding,
 * header text, trusted domains, allowed file extensions and feature settings, with generated
 * equality and copy.
 */
package com.evdevex.bolddeskandroidchatSDK.models

/**
 * customJS and customCSS are typed Any? and so may be null or any type, so callers must check them
 * before use.
 */
data class WidgetSettings(
    val tags: String,
    val theme: String,
    val customJS: Any?,
    val brandLogo: String,
    val customCSS: Any?,
    val brandColor: String,
    val showAgents: Boolean,
    val actionColor: String,
    val allowReopen: Boolean,
    val headerTitle: String,
    val colorPalette: Map<String, String>,
    val showBrandLogo: Boolean,
    val brandTextColor: String,
    val trustedDomains: List<String>,
    val actionTextColor: String,
    val featuresSettings: FeaturesSettings,
    val allowedFileExtensions: List<String>,
    val fileUploadOption: Int,
    val headerDescription: String,
    val enableTrustedDomains: Boolean,
    val enableNotificationSound: Boolean,
    val footerActionButtonColor: String,
    val footerActionButtonTextColor: String
)
