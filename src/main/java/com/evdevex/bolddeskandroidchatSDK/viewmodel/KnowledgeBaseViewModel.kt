/*
 * Converts a search result into a section article item, carrying over only its id, title and slug
 * title.
 */
package com.evdevex.bolddeskandroidchatSDK.viewmodel

import com.evdevex.bolddeskandroidchatSDK.models.SearchResultItem
import com.evdevex.bolddeskandroidchatSDK.models.SectionArticleItem

fun SearchResultItem.toSectionArticleItem(): SectionArticleItem = SectionArticleItem(
    this.id,
    this.title,
    this.slugTitle,
    0,
    false,
    null,
    null,
    null,
    null,
    null,
    null,
    null,
    null,
    null,
    null,
    0
)
