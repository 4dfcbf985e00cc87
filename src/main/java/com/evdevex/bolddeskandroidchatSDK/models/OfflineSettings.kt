/*
 * Offline-mode texts and options, where only formIds is nullable and every other field is
 * required.
 */
package com.evdevex.bolddeskandroidchatSDK.models

data class OfflineSettings(
    val formIds: List<Int>?,
    val offlineMessage: String,
    val fileUploadOption: Int,
    val submitButtonText: String,
    val headerDescription: String,
    val offlineSupportMode: Int,
    val confirmationMessage: String,
    val createTicketButtonText: String
)
