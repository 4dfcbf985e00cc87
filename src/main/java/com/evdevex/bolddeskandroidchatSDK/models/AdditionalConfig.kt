/*
 * Carries optional extra configuration; deviceName may be null.
 */
package com.evdevex.bolddeskandroidchatSDK.models

data class AdditionalConfig(
    val deviceName: String?
)
