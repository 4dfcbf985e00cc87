/*
 * Gson maps each search hit's JSON keys onto these read-only fields through @SerializedName,
 * keeping separate title and description ranks as doubles.
 */
package com.evdevex.bolddeskandroidchatSDK.models

import com.google.gson.annotations.SerializedName

data class SearchResultItem(
    @SerializedName("id")
    val id: Int,

    @SerializedName("title")
    val title: String,

    @SerializedName("description")
    val description: String,

    @SerializedName("titleRank")
    val titleRank: Double,

    @SerializedName("descriptionRank")
    val descriptionRank: Double,

    @SerializedName("slugTitle")
    val slugTitle: String
)
