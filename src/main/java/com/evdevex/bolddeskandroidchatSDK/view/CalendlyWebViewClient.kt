/*
 * WebViewClient subclass with no overrides, so it keeps the default page-loading behaviour.
 */
package com.evdevex.bolddeskandroidchatSDK.view

import android.webkit.WebViewClient

internal class CalendlyWebViewClient : WebViewClient()
