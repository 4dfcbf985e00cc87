/*
 * Gson-mapped article status with a required id and name and a nullable expiry date string.
 */
package com.evdevex.bolddeskandroidchatSDK.models

import com.google.gson.annotations.SerializedName

data class ArticleStatusIndicator(
    @SerializedName("id")
    val id: Int,
    @SerializedName("name")
    val name: String,
    @SerializedName("expiryDate")
    val expiryDate: String?
)
