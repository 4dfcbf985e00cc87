/*
 * Wraps the Sentry client. Exceptions go to captureException and plain messages go to
 * captureMessage at WARNING level, each behind the same environment comparison. configureTenant
 * tags the shared Sentry scope with app and device details read from BoldDeskChatSDK.
 */
package com.evdevex.bolddeskandroidchatSDK.common

import androidx.compose.ui.text.intl.Locale
import com.evdevex.bolddeskandroidchatSDK.BoldDeskChatSDK
import io.sentry.Sentry
import io.sentry.SentryLevel

object SentryLogger {
    // Reports are sent only when the environment is not "development".
    fun logSentryException(exception: Exception) {
        // The environment name is lowercased with the current platform locale before it is
        // compared with the literal.
        val lowerCaseEnvironment = "development".lowercase(Locale.current.platformLocale)
        if (lowerCaseEnvironment != "development") {
            Sentry.captureException(exception)
        }
    }

    fun logSentryErrorMessage(errorMessage: String) {
        val lowerCaseEnvironment = "development".lowercase(Locale.current.platformLocale)
        if (lowerCaseEnvironment != "development") {
            Sentry.captureMessage(errorMessage, SentryLevel.WARNING)
        }
    }

    fun configureTenant() {
        Sentry.configureScope { scope ->
            scope.setTag("App Token", BoldDeskChatSDK.APPTOKEN)
            // A missing key sets a null tag.
            scope.setTag("DomainUrl", BoldDeskChatSDK.appInfoLocal["brandUrl"])
            scope.setTag("App Name", BoldDeskChatSDK.appInfoLocal["appName"])
            scope.setTag("Device Name", BoldDeskChatSDK.appInfoLocal["deviceName"])
            scope.setTag("Device OS Version", BoldDeskChatSDK.appInfoLocal["version"])
            scope.setTag("SDK Version", BoldDeskChatSDK.appInfoLocal["sdkVersion"])
            scope.setTag("Environment", "development")
        }
    }
}
