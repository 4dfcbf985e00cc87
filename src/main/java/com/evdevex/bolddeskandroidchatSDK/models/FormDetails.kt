package com.evdevex.bolddeskandroidchatSDK.models

import com.evdevex.bolddeskandroidchatSDK.enums.ChatFormsModuleEnum
import com.evdevex.bolddeskandroidchatSDK.enums.ChatWorkflowBlockSubType
import com.evdevex.bolddeskandroidchatSDK.enums.ChatWorkflowBlockType

/**
 * Represents the details of a form element.
 */
data class FormDetails(
    /**
     * The API name for the form.
     */
    val apiName: String? = null,

    /**
     * Indicates whether the form element is required.
     */
    val isRequired: Boolean? = null,

    /**
     * The description of the form element.
     */
    val description: String? = null,

    /**
     * The type of the form element.
     */
    val type: ChatWorkflowBlockType? = null,

    /**
     * The subtype of the form element.
     */
    val subType: ChatWorkflowBlockSubType? = null,

    /**
     * The placeholder text for the form element.
     */
    val placeholder: String? = null,

    /**
     * The rule ID associated with the form element.
     */
    val ruleId: String? = null,

    /**
     * The workflow ID associated with the form element.
     */
    val workflowId: String? = null,

    /**
     * The module associated with the form element.
     */
    val mod: ChatFormsModuleEnum? = null,

    /**
     * The error message for the form element.
     */
    var errorMessage: String? = null,

    /**
     * Indicates whether the form element is masked.
     */
    val isMasked: Boolean? = null,

    /**
     * Indicates whether the form element is submitted.
     */
    var isSubmitted: Boolean? = null,

    /**
     * The validation details for the form element.
     */
    val validate: Validate? = null,

    /**
     * The options available for the form element.
     */
    val options: List<DropdownItemModel>? = emptyList(),

    /**
     * The API URL for the form element.
     */
    val apiUrl: String? = null,

    /**
     * The field value type for the form element.
     */
    val fieldValueType: String? = null,

    /**
     * The scheduler details for the form element.
     */
    val scheduler: Scheduler? = null,

    /**
     * The allowed file types for the form element.
     */
    val allowedFileTypes: String? = null,

    /**
     * The attachment information for the form element.
     */
    var attachmentInfo: AttachmentInfo? = null,

    /**
     * The text for the contact button.
     */
    val contactBtnText: String? = null,

    /**
     * The sub-text for the contact button.
     */
    val contactSubBtnText: String? = null,

    /**
     * The form ID for the contact.
     */
    val contactFormId: String? = null,

    /**
     * The file option for the contact form.
     */
    val contactFileOpt: String? = null
) {
    /**
     * Represents the validation details for a form element.
     */
    data class Validate(
        /**
         * The minimum value for the form element.
         */
        val min: String? = null,

        /**
         * The maximum value for the form element.
         */
        val max: String? = null,

        /**
         * The regex pattern for the form element.
         */
        val regex: String? = null,

        /**
         * The format ID for the form element.
         */
        val formatId: Int? = null,

        /**
         * Indicates whether the icon should be hidden.
         */
        val hideIcon: Boolean? = null,

        /**
         * The custom error message for the form element.
         */
        val customErrorMsg: String? = null
    )
}
