package com.evdevex.bolddeskandroidchatSDK.models

import com.google.gson.annotations.SerializedName

/**
 * Represents a reference to a section with an identifier and name.
 *
 * @property id Optional identifier for the section.
 * @property name Optional human-readable name of the section.
 */
data class SectionReference(
    @SerializedName("id")
    val id: Int?,
    @SerializedName("name")
    val name: String?
)
