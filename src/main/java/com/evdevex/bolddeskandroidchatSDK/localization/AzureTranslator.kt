/*
 * HTTP client of the online translation service that LocalizationGenerator calls. translate posts
 * the texts to {endpoint}/translate (api-version 3.0, target language in "to") as a JSON array of
 * {"Text": ...} with a subscription key and the region, and returns the first translation of each
 * text, in the order sent. A key the service refuses (401 or 403) is dropped for the following
 * calls too and the next one is tried; any other failed answer, or running out of keys, throws.
 */
package com.evdevex.bolddeskandroidchatSDK.localization

import com.google.gson.Gson
import com.google.gson.JsonParser
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class AzureTranslator(
    private val endpoint: String,
    private val subscriptionKeys: List<String>,
    private val region: String
) {
    private val gson = Gson()
    private val client = OkHttpClient()
    private val jsonType = "application/json; charset=utf-8".toMediaType()
    private var keyIndex = 0

    suspend fun translate(texts: List<String>, to: String): List<String> = withContext(Dispatchers.IO) {
        val body = gson.toJson(texts.map { mapOf("Text" to it) }).toRequestBody(jsonType)
        while (keyIndex < subscriptionKeys.size) {
            val request = Request.Builder().url("$endpoint/translate?api-version=3.0&to=$to").post(body)
                .header("Ocp-Apim-Subscription-Key", subscriptionKeys[keyIndex])
                .header("Ocp-Apim-Subscription-Region", region)
                .build()
            client.newCall(request).execute().use { response ->
                val text = response.body?.string().orEmpty()
                when {
                    response.isSuccessful -> return@withContext JsonParser.parseString(text).asJsonArray.map {
                        it.asJsonObject["translations"].asJsonArray[0].asJsonObject["text"].asString
                    }
                    response.code == 401 || response.code == 403 -> keyIndex++
                    else -> error("translate to $to failed: ${response.code} $text")
                }
            }
        }
        error("every subscription key was refused")
    }
}
