/*
 * Carries one API call's outcome: success flag, untyped payload, status, message, errors.
 */
package com.evdevex.bolddeskandroidchatSDK.services

data class APIResponse(
    var isSuccess: Boolean = false,
    var data: Any? = null,
    var statusCode: Int = 0,
    var message: String? = null,
    var errors: List<ErrorDetail>? = null
)
