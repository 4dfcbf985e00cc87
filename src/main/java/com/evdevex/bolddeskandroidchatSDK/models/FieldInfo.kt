/*
 * Pairs a nullable field API name with nullable new and old values.
 */
package com.evdevex.bolddeskandroidchatSDK.models

data class FieldInfo(
    val fieldsApiName: String?,
    val newValue: String?,
    val oldValue: String?
)
