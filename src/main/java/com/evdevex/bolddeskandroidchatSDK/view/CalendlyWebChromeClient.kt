/*
 * WebChromeClient subclass with no overrides, so it keeps the default behaviour.
 */
package com.evdevex.bolddeskandroidchatSDK.view

import android.webkit.WebChromeClient

internal class CalendlyWebChromeClient : WebChromeClient()
