/*
 * Lets JavaScript in a WebView pass an event URI string to the callback this object is built with.
 */
package com.evdevex.bolddeskandroidchatSDK.view

import android.webkit.JavascriptInterface

internal class CalendlyEventScheduledBridge(private val onEventScheduled: (String) -> Unit) {
    @JavascriptInterface
    fun onCalendlyEventScheduled(eventUri: String) { onEventScheduled(eventUri) }
}
