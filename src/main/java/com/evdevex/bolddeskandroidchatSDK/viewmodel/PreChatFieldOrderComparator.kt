/*
 * Sorts pre-chat form fields by the position their apiName maps to in orderMap, and fields absent
 * from the map get Int.MAX_VALUE so they sort last.
 */
package com.evdevex.bolddeskandroidchatSDK.viewmodel

import com.evdevex.bolddeskandroidchatSDK.models.PreChatFormField

import kotlin.comparisons.compareValues

internal class PreChatFieldOrderComparator(
    private val orderMap: Map<String, Int>
) : Comparator<PreChatFormField> {
    override fun compare(a: PreChatFormField, b: PreChatFormField): Int =
        compareValues(
            orderMap[a.apiName] ?: Int.MAX_VALUE,
            orderMap[b.apiName] ?: Int.MAX_VALUE
        )
}
