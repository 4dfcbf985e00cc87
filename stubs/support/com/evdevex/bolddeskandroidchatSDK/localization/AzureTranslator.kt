/*
 * Stand-in (stubs/support) for the online translation service that LocalizationGenerator calls.
 * The service cannot be reached here and no offline translation is possible without canned
 * answers, so this stand-in returns its input unchanged: every generated strings.xml holds the
 * source texts. The endpoint, keys and region are not used.
 */
package com.evdevex.bolddeskandroidchatSDK.localization

class AzureTranslator(
    endpoint: String,
    subscriptionKeys: List<String>,
    region: String
) {
    /**
     * Returns the texts in the same order, one per input.
     */
    suspend fun translate(texts: List<String>, to: String): List<String> = texts.toList()
}
