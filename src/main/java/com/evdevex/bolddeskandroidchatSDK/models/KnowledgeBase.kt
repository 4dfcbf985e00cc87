/*
 * Knowledge-base settings; categoryIds is typed Any?, so readers must cast it before use.
 */
package com.evdevex.bolddeskandroidchatSDK.models

data class KnowledgeBase(
    val isEnabled: Boolean,
    val headerText: String,
    val categoryIds: Any?
)
