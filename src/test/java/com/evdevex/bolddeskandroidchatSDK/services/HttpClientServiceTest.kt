/*
 * Drives HttpClientService against a MockWebServer to pin down the result object its calls return.
 * JSON bodies are parsed, and empty or non-JSON bodies are handled. HTTP errors and connection
 * failures become a failed result with a status code and message instead of an exception. Queued
 * responses answer calls in order, and takeRequest returns recorded requests in the same order, so
 * reads must match the order of the calls.
 */
package com.evdevex.bolddeskandroidchatSDK.services

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HttpClientServiceTest {
    /**
     * JUnit creates a new instance for each test, so each test gets a freshly started server that
     * stop() shuts down afterwards.
     */
    private val server = MockWebServer().apply { start() }

    @After
    fun stop() = server.shutdown()

    @Test
    fun successGivesParsedJsonAndSendsTheBodyAsJson() = runBlocking {
        // These three answers serve the three calls below in order: a JSON object, a bare JSON
        // literal, and an empty 204.
        server.enqueue(MockResponse().setBody("""{"id":7,"name":"Ann"}"""))
        server.enqueue(MockResponse().setBody("true"))
        server.enqueue(MockResponse().setResponseCode(204))
        val body = JsonObject().apply { addProperty("deviceToken", "t1") }

        // A POST with a JsonObject body, whose result data is the parsed JsonElement.
        val r = HttpClientService.makeApiCall(server.url("/a").toString(), HttpMethod.POST, body)
        val sent = server.takeRequest()
        assertEquals("POST", sent.method)
        // The body goes out compact, with no spaces, and is sent as JSON.
        assertEquals("""{"deviceToken":"t1"}""", sent.body.readUtf8())
        assertTrue(sent.getHeader("Content-Type")!!.startsWith("application/json"))
        assertTrue(r.isSuccess)
        assertEquals(200, r.statusCode)
        assertEquals(7, (r.data as JsonElement).asJsonObject["id"].asInt)
        assertEquals("""{"id":7,"name":"Ann"}""", r.data.toString())

        // A bare true body also comes back as data whose text is true.
        assertEquals("true", HttpClientService.makeApiCall(server.url("/b").toString(), HttpMethod.GET).data.toString())
        // A 204 carries no body, so the call succeeds with null data.
        val empty = HttpClientService.makeApiCall(server.url("/c").toString(), HttpMethod.DELETE)
        assertTrue(empty.isSuccess)
        assertNull(empty.data)
        // The first takeRequest consumes the GET, so the second one returns the DELETE.
        assertEquals("DELETE", server.apply { takeRequest() }.takeRequest().method)
    }

    @Test
    fun errorAnswersAndFailuresAreMappedNotThrown() = runBlocking {
        // A 400 with a JSON error body, then a 500 with plain text, answer the two calls below in
        // order.
        server.enqueue(MockResponse().setResponseCode(400).setBody(
            """{"message":"Invalid","errors":[{"field":"email","errorMessage":"Bad email","errorType":"format"}]}"""))
        server.enqueue(MockResponse().setResponseCode(500).setBody("oops"))

        val bad = HttpClientService.makeApiCall(server.url("/x").toString(), HttpMethod.GET)
        assertFalse(bad.isSuccess)
        assertEquals(400, bad.statusCode)
        // The message and the errors list are read from the error body's message and errors
        // fields.
        assertEquals("Invalid", bad.message)
        assertEquals(listOf(ErrorDetail("email", "Bad email", "format")), bad.errors)

        val plain = HttpClientService.makeApiCall(server.url("/y").toString(), HttpMethod.GET)
        assertEquals(500, plain.statusCode)
        // When the error body is not JSON, message is the fixed text Server Error and the raw body
        // is kept as data.
        assertEquals("Server Error", plain.message)
        assertEquals("oops", plain.data)

        val url = server.url("/z").toString()
        // Shutting the server down before the call makes it fail to connect, which maps to status
        // 0 and a non-empty message instead of an exception.
        server.shutdown()
        val down = HttpClientService.makeApiCall(url, HttpMethod.GET)
        assertFalse(down.isSuccess)
        assertEquals(0, down.statusCode)
        assertTrue(down.message!!.isNotEmpty())
    }

    @Test
    fun multipartCallSendsFormPartsAndFile() = runBlocking {
        server.enqueue(MockResponse().setBody("""{"token":"up1"}"""))
        val text = "text/plain".toMediaType()
        // A file part named uploadFiles with file name a.txt and a plain-text body.
        val file = MultipartBody.Part.createFormData("uploadFiles", "a.txt", "hello".toRequestBody(text))

        val r = HttpClientService.makeMultipartCall(
            endpoint = server.url("/upload").toString(),
            formParts = mapOf("conversationId" to "c1".toRequestBody(text)),
            filePart = file
        )
        // The multipart body is read as text, where each part shows its Content-Disposition name,
        // its file name if it has one, and its content.
        val sent = server.takeRequest().body.readUtf8()
        assertTrue(r.isSuccess)
        assertTrue(sent.contains("name=\"conversationId\"") && sent.contains("c1"))
        assertTrue(sent.contains("filename=\"a.txt\"") && sent.contains("hello"))
    }
}
