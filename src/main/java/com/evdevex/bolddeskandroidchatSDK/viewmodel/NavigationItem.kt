/*
 * Describes one navigation entry by id, title and kind, with an optional description and an
 * article list that is empty by default.
 */
package com.evdevex.bolddeskandroidchatSDK.viewmodel

import com.evdevex.bolddeskandroidchatSDK.models.SectionArticleItem

data class NavigationItem(
    val id: Int,
    val title: String,
    val type: NavigationType,
    val description: String? = null,
    val articleList: List<SectionArticleItem> = emptyList()
)
