/*
 * Gson-mapped numeric bounds for a field; either limit may be null.
 */
package com.evdevex.bolddeskandroidchatSDK.models

import com.google.gson.annotations.SerializedName

data class AdditionalFieldValidation(
    @SerializedName("maxValue")
    val maxValue: Double?,
    @SerializedName("minValue")
    val minValue: Double?
)
