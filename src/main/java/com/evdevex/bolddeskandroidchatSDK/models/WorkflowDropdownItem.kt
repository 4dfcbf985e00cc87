/*
 * Pairs a numeric id with a display name for one dropdown option.
 */
package com.evdevex.bolddeskandroidchatSDK.models

data class WorkflowDropdownItem(
    val id: Int,
    val name: String
)
