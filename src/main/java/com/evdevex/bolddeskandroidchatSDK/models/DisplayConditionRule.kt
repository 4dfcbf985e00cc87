/*
 * One display rule with type, field, operator and a list of values, which Gson maps from the
 * same-named JSON keys.
 */
package com.evdevex.bolddeskandroidchatSDK.models

import com.google.gson.annotations.SerializedName

data class DisplayConditionRule(
    @SerializedName("type") val type: String,
    @SerializedName("field") val field: String,
    @SerializedName("value") val value: List<String>,
    @SerializedName("operator") val operator: String
)
