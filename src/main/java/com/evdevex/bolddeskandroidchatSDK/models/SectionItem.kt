package com.evdevex.bolddeskandroidchatSDK.models

/**
 * Represents a single section configuration.
 *
 * @property id Unique identifier for the section.
 * @property enabled Indicates whether the section is active.
 * Sections are disabled by default if this value is not provided.
 * @property position Display order of the section. Lower values appear first.
 */
data class SectionItem (
    val id: Int,
    val enabled: Boolean? = false,
    val position: Int? = 0
)
