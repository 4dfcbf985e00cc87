/*
 * Wraps a list response: result holds the SectionArticleItem entries, while count,
 * sectionArticleCount, title and a nullable description arrive as separate JSON keys.
 */
package com.evdevex.bolddeskandroidchatSDK.models

import com.google.gson.annotations.SerializedName

data class SectionArticleListResponse(
    @SerializedName("result")
    val result: List<SectionArticleItem>,

    @SerializedName("count")
    val count: Int,

    @SerializedName("sectionArticleCount")
    val sectionArticleCount: Int,

    @SerializedName("title")
    val title: String,

    @SerializedName("description")
    val description: String?
)
