/*
 * Immutable settings record; allowed extensions and enabled languages each stay one unparsed
 * String.
 */
package com.evdevex.bolddeskandroidchatSDK.models

data class GeneralSettings(
    val allowedFileExtensions: String,
    val includePoweredBy: Boolean,
    val uploadFileSize: Long,
    val isMultiLanguageEnabled: Boolean,
    val customerPortalEnabledLanguages: String,
)
