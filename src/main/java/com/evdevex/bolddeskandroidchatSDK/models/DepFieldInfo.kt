/*
 * A field's numeric id and API name, with optional labels for each portal.
 */
package com.evdevex.bolddeskandroidchatSDK.models

data class DepFieldInfo(
    val fieldId: Int,
    val apiName: String,
    val labelForAgentPortal: String? = null,
    val labelForCustomerPortal: String? = null
)
