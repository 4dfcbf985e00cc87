/*
 * Optional id, guid and text for a requester message, all null by default.
 */
package com.evdevex.bolddeskandroidchatSDK.models

data class RequesterMessage(
    val id: Int?=null,
    val guid: String?=null,
    val message: String?=null
)
