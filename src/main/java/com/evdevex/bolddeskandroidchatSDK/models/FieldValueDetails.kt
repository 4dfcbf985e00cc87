/*
 * Bundles a field's value with its type, rule id, form message id, mask flag and module.
 */
package com.evdevex.bolddeskandroidchatSDK.models

import com.evdevex.bolddeskandroidchatSDK.enums.ChatFormsModuleEnum
import com.evdevex.bolddeskandroidchatSDK.enums.ChatWorkflowBlockSubType

data class FieldValueDetails (
    val apiName: String? = null,
    val fieldValueType: String,
    val ruleId: String,
    val id: String,
    val value: String,
    val isMasked: Boolean,
    val formMsgId: String,
    val mod: ChatFormsModuleEnum?,
    var pickerValue: List<DropdownItemModel>? = null,
    var fieldSubType: ChatWorkflowBlockSubType? = null)
