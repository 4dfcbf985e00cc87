/*
 * Stand-in for the online translation service that localization/AzureTranslator calls
 * (stubs/translator; compiled with the tests, never shipped): a small server on 127.0.0.1 (okhttp's
 * mockwebserver) serving POST /translate. It cannot translate: each {"Text": ...} of the body comes
 * back unchanged, in order, as {"translations":[{"text":...,"to":...}]}. A request without a
 * subscription key, or with one of refusedKeys, gets 401; one without a target language ("to")
 * gets 400. Start it in-process with TranslatorService(port, refusedKeys).start() (port 0 = any
 * free port), or with `mvn -B -q test-compile exec:java@translator -Dexec.args=8090`.
 */
package translatorservice

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.net.InetAddress
import java.util.concurrent.CountDownLatch
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

class TranslatorService(private val port: Int = 0, private val refusedKeys: Set<String> = emptySet()) {
    val server = MockWebServer()

    /** Starts the server and returns its endpoint (no trailing slash). */
    fun start(): String {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = answer(request)
        }
        server.start(InetAddress.getByName("127.0.0.1"), port)
        return "http://127.0.0.1:${server.port}"
    }

    fun stop() = server.shutdown()

    private fun answer(request: RecordedRequest): MockResponse {
        val url = request.requestUrl!!
        if (request.method != "POST" || url.encodedPath != "/translate") return error(404, 404000, "no such route")
        val key = request.getHeader("Ocp-Apim-Subscription-Key")
        if (key.isNullOrBlank() || key in refusedKeys) return error(401, 401000, "missing or refused subscription key")
        val to = url.queryParameter("to")
        if (to.isNullOrBlank()) return error(400, 400036, "the target language is missing")
        val answer = JsonArray()
        JsonParser.parseString(request.body.readUtf8()).asJsonArray.forEach { item ->
            val translation = JsonObject().apply { add("text", item.asJsonObject["Text"]); addProperty("to", to) }
            answer.add(JsonObject().apply { add("translations", JsonArray().apply { add(translation) }) })
        }
        return MockResponse().setHeader("Content-Type", "application/json; charset=utf-8").setBody(answer.toString())
    }

    private fun error(status: Int, code: Int, message: String) = MockResponse().setResponseCode(status)
        .setHeader("Content-Type", "application/json; charset=utf-8")
        .setBody(JsonObject().apply { add("error", JsonObject().apply { addProperty("code", code); addProperty("message", message) }) }.toString())
}

/** Command line: port (default 8090), then keys to refuse. */
fun main(args: Array<String>) {
    val service = TranslatorService(args.firstOrNull()?.toInt() ?: 8090, args.drop(1).toSet())
    println("Translation service stand-in: endpoint ${service.start()}")
    Runtime.getRuntime().addShutdownHook(Thread { service.stop() })
    CountDownLatch(1).await()
}
