/*
 * Routes an error to Sentry, sending the exception when present and flagged, otherwise a non-null
 * message as a warning.
 */
package com.evdevex.bolddeskandroidchatSDK.common

internal object ErrorLog {
    internal fun logException(exception: Exception? = null, isException: Boolean = true, errorMessage: String? = null) {
        if (exception != null && isException) {
            SentryLogger.logSentryException(exception)
        } else if(errorMessage != null) {
            SentryLogger.logSentryErrorMessage(errorMessage)
        }
    }
}
