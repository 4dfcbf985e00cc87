/*
 * Models one pre-chat form field, pairing fixed settings like label, regex and validation with
 * mutable input state.
 */
package com.evdevex.bolddeskandroidchatSDK.models

/**
 * Input state starts empty, valid and visible with no selection; because this is a data class,
 * equality also compares that state.
 */
data class PreChatUiField(
    val id: Int,
    val label: String,
    val placeholder: String,
    val apiName: String,
    val fieldControlName: String,
    val regex: String?,
    val customErrorMessage: String?,
    val noteMessage: String?,
    val additionalFieldValidation: AdditionalFieldValidation?,
    var defaultValue: String?,
    var displayCondition: DisplayCondition?,
    var text: String = "",
    var isValid: Boolean = true,
    var errorMessage: String = "",
    var isVisible: Boolean = true,
    var selectedDropdownItem: DropdownItemModel? = null,
    var selectedDropdownItems: List<DropdownItemModel>? = null
)
