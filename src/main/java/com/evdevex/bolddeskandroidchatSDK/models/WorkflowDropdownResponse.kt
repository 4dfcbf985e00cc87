/*
 * Wraps a list of dropdown items under a single result field.
 */
package com.evdevex.bolddeskandroidchatSDK.models

data class WorkflowDropdownResponse(
    val result: List<WorkflowDropdownItem>
)
