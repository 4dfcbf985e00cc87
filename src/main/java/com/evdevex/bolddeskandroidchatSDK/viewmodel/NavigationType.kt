/*
 * Lists the three kinds of navigation entry: category, section and article.
 */
package com.evdevex.bolddeskandroidchatSDK.viewmodel

enum class NavigationType {
    CATEGORY,
    SECTION,
    ARTICLE
}
