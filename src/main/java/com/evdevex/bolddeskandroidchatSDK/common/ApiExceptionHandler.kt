package com.evdevex.bolddeskandroidchatSDK.common

import android.util.Log
import com.evdevex.bolddeskandroidchatSDK.services.APIResponse

/**
 * Logs a failed API response: its status code, message and field errors.
 */
fun handleApiException(response: APIResponse) {
    val errors = response.errors?.joinToString("; ") { "${it.field}: ${it.errorMessage}" }.orEmpty()
    val text = "API error ${response.statusCode}: ${response.message.orEmpty()} $errors".trim()
    Log.w("BoldDeskChatSDK", text)
    ErrorLog.logException(isException = false, errorMessage = text)
}
