/*
 * Both public calls pass a request-building lambda to execute, which runs it on the IO dispatcher
 * inside one try. Even a malformed URL, or a method that OkHttp refuses with the given body,
 * therefore comes back as a statusCode 0 response instead of an exception. Every call shares the
 * client and its logging interceptor, so setLogLevel changes what all later calls log.
 */
package com.evdevex.bolddeskandroidchatSDK.services

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.logging.HttpLoggingInterceptor

/**
 * Sends the SDK's REST calls with OkHttp and turns each answer into an [APIResponse]: isSuccess for
 * a 2xx status, data holding the parsed JSON body (or its text when it is not JSON), and on failure
 * the message and errors the body carries. A call that fails without an answer gives isSuccess
 * false and statusCode 0; nothing is thrown to the caller.
 */
object HttpClientService {
    private val gson = Gson()
    private val jsonType = "application/json; charset=utf-8".toMediaType()
    /**
     * Starts at NONE, so nothing is logged until setLogLevel raises the level. The client keeps
     * this same interceptor instance, so a later change still takes effect.
     */
    private val logging = HttpLoggingInterceptor().apply { level = HttpLoggingInterceptor.Level.NONE }
    private val client: OkHttpClient by lazy { OkHttpClient.Builder().addInterceptor(logging).build() }

    fun setLogLevel(level: HttpLoggingInterceptor.Level) {
        logging.level = level
    }

    suspend fun makeApiCall(endpoint: String, method: HttpMethod, body: JsonElement? = null): APIResponse {
        // OkHttp requires a body for POST and PUT, so those get an empty JSON-typed body when none
        // is passed. Other methods without a body send none.
        val requestBody = body?.toString()?.toRequestBody(jsonType)
            ?: if (method == HttpMethod.POST || method == HttpMethod.PUT) "".toRequestBody(jsonType) else null
        return execute { Request.Builder().url(endpoint).method(method.name, requestBody).build() }
    }

    suspend fun makeMultipartCall(endpoint: String, formParts: Map<String, RequestBody>, filePart: MultipartBody.Part): APIResponse {
        return execute {
            val multipart = MultipartBody.Builder().setType(MultipartBody.FORM)
            // Each form part is added with a null filename, so it is a plain field. The file part
            // is appended after all of them.
            formParts.forEach { (name, part) -> multipart.addFormDataPart(name, null, part) }
            multipart.addPart(filePart)
            Request.Builder().url(endpoint).post(multipart.build()).build()
        }
    }

    private suspend fun execute(buildRequest: () -> Request): APIResponse = withContext(Dispatchers.IO) {
        try {
            client.newCall(buildRequest()).execute().use { response ->
                val text = response.body?.string().orEmpty()
                // A blank body gives null. Text that does not parse as JSON is kept as raw text in
                // data rather than failing the call.
                val json = try { if (text.isBlank()) null else gson.getAdapter(JsonElement::class.java).fromJson(text) } catch (e: Exception) { null }
                val result = APIResponse(
                    isSuccess = response.isSuccessful,
                    data = json ?: text.ifBlank { null },
                    statusCode = response.code
                )
                if (!response.isSuccessful) {
                    val obj = json?.takeIf { it.isJsonObject }?.asJsonObject
                    // Only on failure: a string "message" in the body wins, otherwise the HTTP
                    // reason phrase is used.
                    result.message = obj?.get("message")?.takeIf { it.isJsonPrimitive }?.asString ?: response.message
                    result.errors = obj?.get("errors")?.takeIf { it.isJsonArray }?.let {
                        gson.fromJson<List<ErrorDetail>>(it, object : TypeToken<List<ErrorDetail>>() {}.type)
                    }
                }
                result
            }
        } catch (e: Exception) {
            APIResponse(isSuccess = false, statusCode = 0, message = e.toString())
        }
    }
}
