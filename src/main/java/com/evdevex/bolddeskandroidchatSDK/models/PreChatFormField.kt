/*
 * Holds one pre-chat form field definition read from JSON, with each property tied to its JSON key
 * by Gson's @SerializedName. Because the key is given explicitly, a Kotlin property can be renamed
 * without changing the key that Gson reads or writes. The class only carries data: the data class
 * supplies equality, hashCode, copy and toString, and no method checks or transforms any value.
 * Properties with nullable types are the ones whose value may be absent or null; the others are
 * declared non-null.
 */
package com.evdevex.bolddeskandroidchatSDK.models

import com.google.gson.annotations.SerializedName

/**
 * regex, displayCondition, lookUpFieldConfiguration, additionalFieldValidation and
 * permissionSettings are kept as raw strings that nothing here parses or validates, so whatever
 * reads them must interpret them. sortOrder and parentFieldId are plain numbers, and this class
 * enforces no ordering or parent link between fields.
 */
data class PreChatFormField(
    @SerializedName("labelForChatWidget") val labelForChatWidget: String?,
    @SerializedName("placeholderForChatWidget") val placeholderForChatWidget: String?,
    @SerializedName("visibleToUser") val visibleToUser: Boolean?,
    @SerializedName("fieldId") val fieldId: Int,
    @SerializedName("labelForAgentPortal") val labelForAgentPortal: String,
    @SerializedName("apiName") val apiName: String,
    @SerializedName("isDefaultField") val isDefaultField: Boolean,
    @SerializedName("noteMessage") val noteMessage: String?,
    @SerializedName("noteMessageDisplayBelowField") val noteMessageDisplayBelowField: Boolean,
    @SerializedName("fieldTypeId") val fieldTypeId: Int,
    @SerializedName("fieldControlName") val fieldControlName: String,
    @SerializedName("fieldDataType") val fieldDataType: String,
    @SerializedName("isDeactivated") val isDeactivated: Boolean,
    @SerializedName("fieldType") val fieldType: String,
    @SerializedName("urlPrefix") val urlPrefix: String?,
    @SerializedName("sortOrder") val sortOrder: Int,
    @SerializedName("regex") val regex: String?,
    @SerializedName("defaultValue") val defaultValue: String?,
    @SerializedName("parentFieldId") val parentFieldId: Int?,
    @SerializedName("displayCondition") val displayCondition: String?,
    @SerializedName("agentCanEdit") val agentCanEdit: Boolean,
    @SerializedName("userCanEdit") val userCanEdit: Boolean,
    @SerializedName("isRequiredForClosingTicket") val isRequiredForClosingTicket: Boolean,
    @SerializedName("hideInCreateFormCustomerPortal") val hideInCreateFormCustomerPortal: Boolean?,
    @SerializedName("hideInCreateFormAgentPortal") val hideInCreateFormAgentPortal: Boolean?,
    @SerializedName("cannotEditAfterCreateCustomerPortal") val cannotEditAfterCreateCustomerPortal: Boolean?,
    @SerializedName("cannotEditAfterCreateAgentPortal") val cannotEditAfterCreateAgentPortal: Boolean?,
    @SerializedName("targetModuleId") val targetModuleId: Int?,
    @SerializedName("lookUpFieldConfiguration") val lookUpFieldConfiguration: String?,
    @SerializedName("isFixedField") val isFixedField: Boolean?,
    @SerializedName("isPrimaryField") val isPrimaryField: Boolean?,
    @SerializedName("additionalFieldValidation") val additionalFieldValidation: String?,
    @SerializedName("placeholderForAgentPortal") val placeholderForAgentPortal: String?,
    @SerializedName("placeholderForCustomerPortal") val placeholderForCustomerPortal: String?,
    @SerializedName("customErrorMessage") val customErrorMessage: String?,
    @SerializedName("permissionSettings") val permissionSettings: String?
)
