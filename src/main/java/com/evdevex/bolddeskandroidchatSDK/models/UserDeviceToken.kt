/*
 * Describes a device registration, where the device token and extra config default to null.
 */
package com.evdevex.bolddeskandroidchatSDK.models

data class UserDeviceToken(
    val appTypeId: Int,
    val deviceToken: String? = null,
    val appId: String?,
    val additionalConfig: AdditionalConfig? = null
)
