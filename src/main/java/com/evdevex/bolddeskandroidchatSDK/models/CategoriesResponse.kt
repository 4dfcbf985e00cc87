package com.evdevex.bolddeskandroidchatSDK.models

/**
 * Represents the knowledge base categories page returned by the server.
 *
 * @property categoryList The categories of the page.
 * @property count The total number of categories.
 * @property isKbSectionInWidgetEnabled Whether the knowledge base section is enabled in the widget.
 */
data class CategoriesResponse(
    val categoryList: List<CategoryInfo> = emptyList(),
    val count: Int = 0,
    val isKbSectionInWidgetEnabled: Boolean = false
)
