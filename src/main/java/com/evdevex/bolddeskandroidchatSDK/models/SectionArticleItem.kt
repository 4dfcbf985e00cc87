/*
 * Holds one entry of a section listing, which Gson fills from the JSON keys named in
 * @SerializedName; isSection marks whether the entry is a section, and only the fields typed
 * nullable may be absent.
 */
package com.evdevex.bolddeskandroidchatSDK.models

import com.google.gson.annotations.SerializedName

/**
 * replicatedCategory and replicatedSection are typed Any?, so Gson fills them with whatever JSON
 * shape arrives, such as maps, lists, strings or numbers.
 */
data class SectionArticleItem(
    @SerializedName("id")
    val id: Int,

    @SerializedName("name")
    val name: String,

    @SerializedName("slugTitle")
    val slugTitle: String? = "",

    @SerializedName("position")
    val position: Int,

    @SerializedName("isSection")
    val isSection: Boolean,

    @SerializedName("category")
    val category: CategoryReference?,

    @SerializedName("section")
    val section: SectionReference?,

    @SerializedName("createdOn")
    val createdOn: String?,

    @SerializedName("lastModifiedOn")
    val lastModifiedOn: String?,

    @SerializedName("publishedOn")
    val publishedOn: String?,

    @SerializedName("articleStatusIndicator")
    val articleStatusIndicator: ArticleStatusIndicator?,

    @SerializedName("isReplicated")
    val isReplicated: Boolean?,

    @SerializedName("replicatedCategory")
    val replicatedCategory: Any?,

    @SerializedName("replicatedSection")
    val replicatedSection: Any?,

    @SerializedName("isArticleReplicated")
    val isArticleReplicated: Boolean?,

    @SerializedName("articleCount")
    val articleCount: Int
)
