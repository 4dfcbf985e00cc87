/*
 * Describes an attachment by its token, url and preview url, all non-null.
 */
package com.evdevex.bolddeskandroidchatSDK.models

data class AttachmentInfo(
    val token: String,
    val url: String,
    val previewUrl: String
)
