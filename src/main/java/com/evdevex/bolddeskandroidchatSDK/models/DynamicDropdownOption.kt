/*
 * Holds an option with a required numeric id and name; the flags and sortOrder default to null
 * when omitted.
 */
package com.evdevex.bolddeskandroidchatSDK.models

data class DynamicDropdownOption (
    val id: Int,
    val name: String,
    val isReadOnly: Boolean? = null,
    val isPrivate: Boolean? = null,
    val sortOrder: Int? = null,
    val isSystemDefault: Boolean? = null
)
