/*
 * Optional requester details, all null by default, plus custom fields mapping string keys to
 * untyped values.
 */
package com.evdevex.bolddeskandroidchatSDK.models

data class RequestedBy(
    val name: String? = null,
    val email: String? = null,
    val phoneNo: String? = null,
    val timeZone: String? = null,
    val category: String? = null,
    val customFields: Map<String, Any?>?  = null)
