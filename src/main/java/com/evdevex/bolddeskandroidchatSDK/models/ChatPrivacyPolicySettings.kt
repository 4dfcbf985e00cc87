package com.evdevex.bolddeskandroidchatSDK.models

/**
 * ChatPrivacyPolicySettings data.
 *
 * @property enablePrivacyPolicy Indicates whether the Privacy Policy Agreement checkbox is displayed below the
 *                               Send button of the message box.
 * @property privacyPolicyMessage Defines the Privacy Policy Agreement disclaimer text. If the disclaimer text is defined,
 *                                then multiple links can be embedded into the Privacy Policy Agreement disclaimer text.
 *                                If the Privacy Policy Agreement disclaimer text is too long,
 *                                additional text can be concealed by the **{...}** text.
 */
data class ChatPrivacyPolicySettings(
    val enablePrivacyPolicy: Boolean,
    val privacyPolicyMessage: String
)
