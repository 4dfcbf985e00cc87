/*
 * Holds one dropdown entry: a required id and displayName, plus an optional url, description and
 * CTA data.
 */
package com.evdevex.bolddeskandroidchatSDK.models

import com.evdevex.bolddeskandroidchatSDK.enums.CTATypeEnum

data class DropdownItemModel (
    val url: String? = null,
    val sectionTitle: String? = null,
    val description: String? = null,
    val displayName: String,
    val id: String,
    val ctaButtons: List<CtaButton>? = null,
    val ctaType: CTATypeEnum? = null
)
