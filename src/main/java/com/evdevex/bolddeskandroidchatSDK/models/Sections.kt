/*
 * Holds section settings and derives the enabled sections in display order, which the knowledge
 * base check also scans.
 */
package com.evdevex.bolddeskandroidchatSDK.models

import com.evdevex.bolddeskandroidchatSDK.enums.SectionType

/**
 * Defines the configuration for all available sections in the UI.
 *
 * @property sectionList List of section configurations, each describing whether a section is enabled or not .
 */
data class Sections(
    val sectionList: List<SectionItem>? = null,
    val defaultViewId: Int? = null
) {
    /**
     * Returns sections that are both enabled and sorted by position.
     */
    fun getEnabledSortedSections(): List<SectionItem> {
        // Null enabled counts as disabled and null position sorts as 0, so positions null, 2, 1
        // give the order null, 1, 2; a null list gives an empty result.
        return sectionList
            ?.filter { it.enabled == true }
            ?.sortedBy { it.position ?: 0 }
            ?: emptyList()
    }

    /**
     * Helper to check if Knowledge Base section is enabled.
     */
    fun isKnowledgeBaseEnabled(): Boolean =
        getEnabledSortedSections().any { it.id == SectionType.KNOWLEDGE_BASE.value }

}
