/*
 * Groups a list of display rules under a condition string, read by Gson from same-named JSON keys.
 */
package com.evdevex.bolddeskandroidchatSDK.models

import com.google.gson.annotations.SerializedName

data class DisplayCondition(
    @SerializedName("condition") val condition: String,
    @SerializedName("rules") val rules: List<DisplayConditionRule>
)
