/*
 * Stand-in for the chat backend (stubs/backend; compiled with the tests, never shipped). It serves
 * the REST API that services/ApiEndpoints.kt and ApiService.kt call, under its own base URL, and
 * takes WebSocket upgrades on /ws for XmppHub. Widget configuration, pre-chat fields, field
 * dependencies, dropdown options, agents and knowledge base come from the JSON files in
 * stubs/backend/data; requesters, conversations, tokens, uploads, device tokens, sent transcripts
 * and the message archive are its own state, changed by the calls; end_chat closes a conversation
 * and sends the user's sessions its closed chat state over XMPP. An agent blocks a requester with
 * POST /agent-api/v1/requesters/{requesterId}/block (header Authorization: Bearer <agent token>):
 * XmppHub ends the requester's sessions with the Blocked stream error and refuses its later logins
 * alike. Start it in-process with
 * ChatBackend(port).start() (port 0 = any free port; it listens on 127.0.0.1), or with
 * `mvn -B -q test-compile exec:java@backend -Dexec.args=8080`.
 */
package chatbackend

import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.net.InetAddress
import java.net.URLConnection
import java.time.Instant
import java.util.UUID
import java.util.concurrent.CountDownLatch
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartReader
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer

class ChatBackend(
    private val port: Int = 0,
    dataDir: File = File("stubs/backend/data"),
    private val tokenMinutes: Long = 60,
    pingSeconds: Long = 30
) {
    class Requester(val id: String, val type: Int, var name: String? = null, var email: String? = null, var phoneNo: String? = null)
    class Conversation(val id: String, val requester: Requester, val sessionId: String) {
        var isOpen = true
        val createdOn: Instant = Instant.now()
        val fields = mutableMapOf<String, Any?>()
        val scheduledEvents = mutableListOf<String>()
    }
    private class Upload(val name: String, val type: String, val bytes: ByteArray)

    private val gson = GsonBuilder().disableHtmlEscaping().create()
    private val server = MockWebServer()
    internal val lock = Any()
    internal val hub = XmppHub(this, pingSeconds)
    /** Called with one line per REST request; main() prints them. */
    var log: (String) -> Unit = {}

    private fun load(dir: File, name: String) = JsonParser.parseString(File(dir, name).readText()).asJsonObject
    private val widgetFile = load(dataDir, "widget.json")
    val appToken: String = widgetFile["appToken"].asString
    val domain: String = widgetFile["domain"].asString
    private val widget = widgetFile["widget"].asJsonObject
    val widgetId: String = widget["widgetId"].asString
    val toJid get() = "$widgetId@$domain"
    private val prechatFields = load(dataDir, "prechat_fields.json")["fields"].asJsonArray.map { it.asJsonObject }
    private val dependencies = load(dataDir, "field_dependencies.json")["dependencies"].asJsonArray.map { it.asJsonObject }
    private val options = load(dataDir, "dropdown_options.json")["options"].asJsonObject
    private val agentsFile = load(dataDir, "agents.json")
    internal val agents = agentsFile["agents"].asJsonArray.map { it.asJsonObject }
    internal val systemAgentId = agentsFile["systemAgentId"].asInt
    private val kb = load(dataDir, "kb.json")

    private val requesters = mutableMapOf<String, Requester>()
    internal val conversations = mutableMapOf<String, Conversation>()
    private val tokens = mutableMapOf<String, Pair<String, Instant>>()
    private val uploads = mutableMapOf<String, Upload>()
    val deviceTokens = mutableMapOf<String, JsonObject>()
    /** Transcripts "emailed" by email_transcript: (address, text). */
    val sentEmails = mutableListOf<Pair<String, String>>()
    private var nextUserId = 1000

    lateinit var baseUrl: String
        private set
    val wsUrl get() = baseUrl.replaceFirst("http", "ws") + "/ws"
    fun agentJid(id: Int) = "useragent_$id@$domain"
    fun agentToken(id: Int): String = agent(id)!!["token"].asString

    /** Starts listening on 127.0.0.1 and returns the base URL to pass to configure as the brand URL. */
    fun start(): String {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = try {
                if (request.getHeader("Upgrade").equals("websocket", true)) MockResponse().withWebSocketUpgrade(hub.listener())
                else synchronized(lock) { rest(request) }.also { log("${request.method} ${request.path} -> ${it.status}") }
            } catch (e: Exception) {
                log("${request.method} ${request.path} failed: $e"); error(500, e.toString())
            }
        }
        server.start(InetAddress.getByName("127.0.0.1"), port)
        baseUrl = "http://127.0.0.1:${server.port}"
        hub.start()
        return baseUrl
    }

    fun stop() { hub.stop(); server.shutdown() }

    // ---- state helpers, also used by XmppHub ----
    internal fun agent(id: Int?) = agents.firstOrNull { it["id"].asInt == id }
    internal fun agentInfo(a: JsonObject) = JsonObject().also { o -> a.entrySet().filter { it.key != "token" && it.key != "available" }.forEach { o.add(it.key, it.value) } }
    internal fun checkLogin(local: String, password: String): Boolean {
        val agentId = local.removePrefix("useragent_").takeIf { local.startsWith("useragent_") }?.toIntOrNull()
        if (agentId != null) return agent(agentId)?.get("token")?.asString == password
        val (owner, expiry) = tokens[password] ?: return false
        return owner == local && expiry.isAfter(Instant.now())
    }
    internal fun owns(local: String, thread: String) = conversations[thread]?.requester?.id == local
    private fun isOffline() = agents.none { it["available"].asBoolean || hub.isConnected(agentJid(it["id"].asInt)) }
    private fun aiEnabled() = widget["isAIEnabled"].asBoolean
    private fun features() = widget["settings"].asJsonObject["widgetSettings"].asJsonObject["featuresSettings"].asJsonObject
    private fun issueToken(r: Requester): Map<String, String> {
        val token = UUID.randomUUID().toString()
        val expiry = Instant.now().plusSeconds(tokenMinutes * 60)
        tokens[token] = r.id to expiry
        return mapOf("jid" to "${r.id}@$domain", "token" to token, "expiresOn" to expiry.toString())
    }
    private fun findRequester(id: String?, email: String?) = id?.let { requesters[it] }
        ?: email?.takeIf { it.isNotBlank() }?.let { e -> requesters.values.firstOrNull { it.email.equals(e, true) } }

    private fun status(c: Conversation): Map<String, Any> {
        val id = if (c.isOpen) 1 else 3
        return mapOf("id" to id, "statusCategory" to mapOf("id" to id))
    }
    private fun lastAgent(c: Conversation) = agent(hub.entries(c.id).lastOrNull { it.agentId != null }?.agentId)?.let { agentInfo(it) }
    private fun canStartNew(r: Requester) = features()["enableMultipleConversations"]?.asBoolean == true ||
        conversations.values.none { it.requester == r && it.isOpen }
    private fun state(c: Conversation) = mapOf(
        "status" to status(c), "state" to mapOf("id" to status(c)["id"], "name" to if (c.isOpen) "Open" else "Closed"),
        "isActive" to true, "canStartNew" to canStartNew(c.requester),
        "isAssignedToAIAgent" to (lastAgent(c)?.get("isAIAgent")?.asBoolean == true),
        "canReopen" to (!c.isOpen && widget["settings"].asJsonObject["widgetSettings"].asJsonObject["allowReopen"].asBoolean),
        "requestedByUserId" to c.requester.id.toIntOrNull(), "requesterType" to c.requester.type
    )
    private fun conversationItem(c: Conversation): Map<String, Any?> {
        val entries = hub.entries(c.id)
        val last = entries.lastOrNull()
        return mapOf(
            "conversationId" to c.id,
            "lastMessage" to last?.let {
                mapOf("message" to hub.xml(it.xml), "statusId" to it.status, "createdAt" to it.stamp.toString(),
                    "agentId" to it.agentId, "senderName" to senderName(c, it.agentId))
            },
            "assignedAgent" to lastAgent(c), "status" to status(c),
            "hasUnreadMessage" to entries.any { it.agentId != null && it.status < 3 }
        )
    }
    private fun senderName(c: Conversation, agentId: Int?) =
        agentId?.let { agent(it)?.get("displayName")?.asString } ?: c.requester.name ?: "Visitor"
    private fun transcript(c: Conversation) = hub.entries(c.id).mapNotNull { e ->
        hub.childText(e.xml, "body")?.let { "[${e.stamp}] ${senderName(c, e.agentId)}: $it" }
    }.joinToString("\n")

    /** A message the REST API adds to a conversation (welcome, first message), routed and archived like one sent over XMPP. */
    private fun post(c: Conversation, fromAgent: Int?, id: String, body: String) {
        val from = fromAgent?.let { agentJid(it) } ?: "${c.requester.id}@$domain"
        val to = if (fromAgent != null) "${c.requester.id}@$domain" else toJid
        val data = if (fromAgent != null) "agentId='$fromAgent'" else "requesterId='${c.requester.id}'"
        hub.post(from, "<message xmlns='jabber:client' from='$from' to='$to' id='${XmppHub.esc(id)}' type='chat'>" +
            "<body>${XmppHub.esc(body)}</body><thread>${c.id}</thread>" +
            "<chatdata xmlns='https://helpdesk.example/chat-data' format='none' type='1' $data/>" +
            "<request xmlns='urn:xmpp:receipts'/><store xmlns='urn:xmpp:hints'/></message>")
    }

    /** The chat-state message (chatdata type 3, chatstates state 3 = closed) the server sends the user's sessions, and archives, when a conversation ends. */
    private fun postClosedState(c: Conversation) = hub.post(toJid, "<message xmlns='jabber:client' from='$toJid' to='${c.requester.id}@$domain' " +
        "id='${UUID.randomUUID()}' type='chat'><thread>${c.id}</thread><chatstates xmlns='http://jabber.org/protocol/chatstates' state='3'/>" +
        "<chatdata xmlns='https://helpdesk.example/chat-data' type='3'/></message>")

    // ---- REST ----
    private fun json(body: Any?, code: Int = 200) = MockResponse().setResponseCode(code)
        .setHeader("Content-Type", "application/json; charset=utf-8").setBody(gson.toJson(body))
    private fun error(code: Int, message: String, field: String = "") = json(mapOf("message" to message,
        "errors" to listOf(mapOf("field" to field, "errorMessage" to message, "errorType" to "$code"))), code)
    private fun JsonObject.str(key: String) = get(key)?.takeIf { it.isJsonPrimitive }?.asString
    private fun widgetMatches(id: String?) = id == appToken || id == widgetId

    private fun rest(req: RecordedRequest): MockResponse {
        val url = req.requestUrl!!
        val p = url.pathSegments.filter { it.isNotEmpty() }
        val q = { name: String -> url.queryParameter(name) }
        val bodyText = req.body.clone().readUtf8()
        val body = if (bodyText.trimStart().startsWith("{")) JsonParser.parseString(bodyText).asJsonObject else JsonObject()
        val m = req.method
        fun at(vararg parts: String) = p.size == parts.size && parts.indices.all { parts[it] == "*" || parts[it] == p[it] }
        fun conv(id: String?) = id?.let { conversations[it] }
        return when {
            at("chatsdk-api", "v1", "widget") && m == "GET" -> if (q("appToken") != appToken) error(401, "Invalid app token") else json(widgetConfig())
            at("chatsdk-api", "v1", "widget", "offline_status") ->
                if (q("appToken") != appToken) error(401, "Invalid app token") else json(mapOf("isOffline" to isOffline(), "aiAgentEnabled" to aiEnabled()))
            at("chatsdk-api", "v1", "widget", "device_token") && m == "POST" -> {
                val token = body.str("deviceToken") ?: return error(400, "deviceToken is required", "deviceToken")
                deviceTokens[token] = body; json(mapOf("deviceToken" to token))
            }
            at("chatsdk-api", "v1", "widget", "device_token") && m == "DELETE" ->
                if (deviceTokens.remove(q("deviceToken")) == null) error(404, "Unknown device token") else json(mapOf("deviceToken" to q("deviceToken")))
            at("chatsdk-api", "v1", "server", "auth_token") && m == "POST" -> {
                val r = requesters[q("requesterId")]
                when {
                    q("AppToken") != appToken || !widgetMatches(q("WidgetId")) -> error(401, "Invalid app token")
                    r == null -> error(401, "Unknown requester")
                    q("email") != null && r.email != null && !r.email.equals(q("email"), true) -> error(401, "Email does not match the requester")
                    else -> json(issueToken(r))
                }
            }
            at("chatsdk-api", "v1", "agents", "online") ->
                if (q("appToken") != appToken) error(401, "Invalid app token")
                else json(agents.filter { it["available"].asBoolean || hub.isConnected(agentJid(it["id"].asInt)) }.map { agentInfo(it) })
            at("chatsdk-api", "v1", "agents", "assigned", "*") -> {
                val c = conv(p[4]) ?: return error(404, "Unknown conversation")
                lastAgent(c)?.let { json(it) } ?: error(404, "No agent has replied in this conversation")
            }
            at("chatsdk-api", "v1", "agents", "*") -> {
                val a = agent(p[3].toIntOrNull())
                if (q("AppToken") != appToken) error(401, "Invalid app token") else a?.let { json(agentInfo(it)) } ?: error(404, "Unknown agent")
            }
            at("chatsdk-api", "v1", "conversations") && m == "POST" -> createConversation(body)
            at("chatsdk-api", "v1", "conversations", "list") -> {
                if (body.str("appToken") != appToken) return error(401, "Invalid app token")
                val r = findRequester(body.str("requesterId") ?: body.str("jid")?.substringBefore('@'), body.str("email"))
                val all = conversations.values.filter { it.requester == r }
                    .sortedByDescending { hub.entries(it.id).lastOrNull()?.stamp ?: it.createdOn }
                val page = body.str("page")?.toIntOrNull() ?: 1
                val perPage = body.str("perPage")?.toIntOrNull() ?: 10
                json(mapOf("isShowStartNewConversation" to (r == null || canStartNew(r)),
                    "conversationList" to all.drop((page - 1) * perPage).take(perPage).map { conversationItem(it) },
                    "token" to r?.let { issueToken(it) }, "requesterId" to r?.id, "isRequesterUser" to (r?.type == 1), "count" to all.size))
            }
            at("chatsdk-api", "v1", "conversations", "conversation_initiation_status") -> {
                if (body.str("appToken") != appToken) return error(401, "Invalid app token")
                val r = findRequester(body.str("requesterId"), body.str("email"))
                json(mapOf("canStartNew" to (r == null || canStartNew(r)),
                    "openConversationIds" to conversations.values.filter { it.requester == r && it.isOpen }.map { it.id }))
            }
            at("chatsdk-api", "v1", "conversations", "end_chat") || at("chatsdk-api", "v1", "conversations", "email_transcript") -> {
                val c = conv(body.str("conversationId"))
                when {
                    body.str("appToken") != appToken -> error(401, "Invalid app token")
                    c == null || c.requester.id != body.str("requesterId") -> error(404, "Unknown conversation")
                    p[3] == "end_chat" -> { c.isOpen = false; postClosedState(c); json(state(c)) }
                    c.requester.email == null -> error(400, "The requester has no email address", "email")
                    else -> { sentEmails += c.requester.email!! to transcript(c); json(mapOf("email" to c.requester.email)) }
                }
            }
            at("chatsdk-api", "v1", "conversations", "schedule_event") -> {
                val c = conv(q("conversationId")) ?: return error(404, "Unknown conversation")
                val event = q("scheduleEventURL").orEmpty()
                if (event.isEmpty()) return error(400, "scheduleEventURL is required", "scheduleEventURL")
                c.scheduledEvents += event; json(mapOf("conversationId" to c.id, "scheduleEventURL" to event))
            }
            m == "POST" && at("agent-api", "v1", "requesters", "*", "block") -> when {
                agents.none { req.getHeader("Authorization") == "Bearer ${it["token"].asString}" } -> error(401, "Invalid agent token")
                requesters[p[3]] == null -> error(404, "Unknown requester")
                else -> { hub.block(p[3]); json(mapOf("requesterId" to p[3], "isBlocked" to true)) }
            }
            at("chatsdk-api", "v1", "conversations", "*", "state") -> conv(p[3])?.let { json(state(it)) } ?: error(404, "Unknown conversation")
            at("chatsdk-api", "v1", "conversations", "*", "can_send_message") -> conv(p[3])?.let { json(it.isOpen) } ?: error(404, "Unknown conversation")
            at("chatsdk-api", "v1", "conversations", "*", "collection", "*", "field-options") ->
                if (conv(p[3]) == null) error(404, "Unknown conversation") else optionList(p[5])
            m == "POST" && (at("chatsdk-api", "v1", "attachment") || at("chatsdk-api", "v1", "attachment", "inline")) -> upload(req)
            at("chatsdk-api", "v1", "attachment", "download", "*") || at("chatsdk-api", "v1", "attachment", "inline", "*") -> {
                val u = uploads[p[4]] ?: return error(404, "Unknown attachment")
                MockResponse().setHeader("Content-Type", u.type)
                    .setHeader("Content-Disposition", "${if (p[3] == "inline") "inline" else "attachment"}; filename=\"${u.name}\"")
                    .setBody(Buffer().write(u.bytes))
            }
            at("chatwidget-api", "widget", "v1", "*", "prechat_fields") -> if (!widgetMatches(p[3])) error(404, "Unknown widget") else json(prechatFields)
            at("chatwidget-api", "v1", "conversations", "field_dependency") -> json(fieldDependencies())
            at("chatwidget-api", "v1", "conversations", "*", "download_transcript") -> {
                val c = conv(p[3])
                when {
                    !widgetMatches(q("widgetId")) -> error(401, "Invalid widget")
                    c == null || c.requester.id != q("requesterId") -> error(404, "Unknown conversation")
                    else -> MockResponse().setHeader("Content-Type", "text/plain; charset=utf-8")
                        .setHeader("Content-Disposition", "attachment; filename=\"transcript-${c.id}.txt\"").setBody(transcript(c))
                }
            }
            p.size >= 3 && p[0] == "sdk-api" && p[1] == "v1" -> if (p[2] != appToken) error(401, "Invalid app token") else knowledgeBase(p.drop(3), q)
            at("*", "widget", "field_options", "collection", "*", "options") -> optionList(p[4])
            at("*", "ticket_collections", "priority") -> optionList("priorityId")
            else -> error(404, "No such endpoint: $m ${url.encodedPath}")
        }
    }

    private fun widgetConfig(): JsonObject {
        val w = widget.deepCopy()
        w.addProperty("chatServer", wsUrl)
        w.addProperty("api", "$baseUrl/chatsdk-api/v1/")
        w.addProperty("toJid", toJid)
        w.addProperty("isOffline", isOffline())
        val form = w["settings"].asJsonObject["chatSettings"].asJsonObject["preChatFormDetails"].asJsonObject
        form.add("fields", gson.toJsonTree(prechatFields.mapIndexed { i, f ->
            mapOf("apiName" to f["apiName"].asString, "fieldId" to f["fieldId"].asLong, "fieldOrder" to i + 1)
        }))
        return w
    }

    private fun optionList(apiName: String): MockResponse {
        val list = options[apiName]?.asJsonArray ?: JsonArray()
        return json(mapOf("result" to list, "count" to list.size()))
    }

    private fun fieldDependencies() = dependencies.map { d ->
        fun field(apiName: String) = prechatFields.first { it["apiName"].asString == apiName }.let {
            mapOf("fieldId" to it["fieldId"].asInt, "apiName" to apiName,
                "labelForAgentPortal" to it.str("labelForAgentPortal"), "labelForCustomerPortal" to it.str("labelForChatWidget"))
        }
        fun opts(apiName: String) = options[apiName].asJsonArray.mapIndexed { i, o ->
            mapOf("id" to o.asJsonObject["id"].asInt, "name" to o.asJsonObject["name"].asString,
                "isReadOnly" to false, "isPrivate" to false, "sortOrder" to i + 1, "isSystemDefault" to false)
        }
        val parent = d["parent"].asString
        val child = d["child"].asString
        mapOf("fieldDependencyId" to d["fieldDependencyId"].asInt, "parentField" to field(parent), "childField" to field(child),
            "dependencyMapping" to d["mapping"].asJsonObject.entrySet().map { (k, v) ->
                mapOf("parentFieldOptionId" to k.toInt(), "childFieldOptionId" to v.asJsonArray.map { it.asInt })
            },
            "parentOptions" to opts(parent), "childOptions" to opts(child))
    }

    private fun createConversation(body: JsonObject): MockResponse {
        if (body.has("appToken") && body.str("appToken") != appToken) return error(401, "Invalid app token")
        if (!widgetMatches(body.str("widgetId"))) return error(404, "Unknown widget")
        val by = body["requestedBy"]?.takeIf { it.isJsonObject }?.asJsonObject ?: JsonObject()
        val email = by.str("email")?.takeIf { it.isNotBlank() }
        val r = findRequester(body.str("requesterId"), email)
            ?: (if (email != null) Requester((nextUserId++).toString(), 1) else Requester(UUID.randomUUID().toString(), 0)).also { requesters[it.id] = it }
        by.str("name")?.let { r.name = it }
        email?.let { r.email = it }
        by.str("phoneNo")?.let { r.phoneNo = it }
        val id = body.str("conversationId")?.takeIf { it.isNotBlank() } ?: UUID.randomUUID().toString()
        val existing = conversations[id]
        if (existing != null && existing.requester != r) return error(403, "The conversation belongs to another requester")
        val c = existing ?: Conversation(id, r, body.str("sessionId") ?: UUID.randomUUID().toString()).also { conversations[id] = it }
        c.isOpen = true
        listOf(by["customFields"], body["fields"]).filter { it?.isJsonObject == true }
            .forEach { f -> f!!.asJsonObject.entrySet().forEach { (k, v) -> c.fields[k] = v } }
        body["userDeviceToken"]?.takeIf { it.isJsonObject }?.asJsonObject?.let { t ->
            t.str("deviceToken")?.let { deviceTokens[it] = t.deepCopy().apply { addProperty("requesterId", r.id) } }
        }
        // what the user saw and did before the conversation existed becomes its first messages
        body["chatWelcomeMessageIds"]?.takeIf { it.isJsonArray }?.asJsonArray?.forEach { w ->
            val o = w.asJsonObject
            o.str("message")?.let { post(c, systemAgentId, o.str("guid") ?: UUID.randomUUID().toString(), it) }
        }
        body["requesterMessage"]?.takeIf { it.isJsonObject }?.asJsonObject?.let { o ->
            o.str("message")?.let { post(c, null, o.str("guid") ?: UUID.randomUUID().toString(), it) }
        }
        listOf("suggestionValue", "stickyButtonValue").mapNotNull { body.str(it) }.forEach { post(c, null, UUID.randomUUID().toString(), it) }
        body.str("confirmationMessage")?.let { post(c, systemAgentId, UUID.randomUUID().toString(), it) }
        val userToken = body.str("userToken")
        return json(mapOf("guid" to c.id, "isOpen" to c.isOpen, "token" to issueToken(r), "requesterType" to r.type,
            "requesterId" to r.id, "version" to VERSION, "isUserVerified" to !userToken.isNullOrBlank(),
            "isAssignedToAIAgent" to (lastAgent(c)?.get("isAIAgent")?.asBoolean == true), "sessionId" to c.sessionId))
    }

    private fun upload(req: RecordedRequest): MockResponse {
        val boundary = req.getHeader("Content-Type")?.toMediaType()?.parameter("boundary") ?: return error(400, "multipart body expected")
        val reader = MultipartReader(req.body.clone(), boundary)
        val fields = mutableMapOf<String, String>()
        var file: Upload? = null
        while (true) {
            val part = reader.nextPart() ?: break
            val disposition = part.headers["Content-Disposition"].orEmpty()
            val name = Regex("name=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1) ?: continue
            val fileName = Regex("filename=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1)
            if (fileName != null) file = Upload(fileName, URLConnection.guessContentTypeFromName(fileName) ?: "application/octet-stream", part.body.readByteArray())
            else fields[name] = part.body.readUtf8()
        }
        val c = conversations[fields["conversationId"]]
        return when {
            fields["AppToken"] != appToken -> error(401, "Invalid app token")
            c == null || c.requester.id != fields["requesterId"] -> error(404, "Unknown conversation")
            file == null -> error(400, "uploadFiles is required", "uploadFiles")
            else -> {
                val token = UUID.randomUUID().toString()
                uploads[token] = file
                val api = "$baseUrl/chatsdk-api/v1/attachment"
                json(mapOf("token" to token, "url" to "$api/download/$token", "previewUrl" to "$api/inline/$token"))
            }
        }
    }

    private fun knowledgeBase(p: List<String>, q: (String) -> String?): MockResponse {
        val page = q("page")?.toIntOrNull() ?: 1
        val perPage = q("perPage")?.toIntOrNull() ?: 999
        val allowed = widget["settings"].asJsonObject["knowledgeBase"].asJsonObject["categoryIds"]
            ?.takeIf { it.isJsonArray && it.asJsonArray.size() > 0 }?.asJsonArray?.map { it.asInt }
        val categories = kb["categories"].asJsonArray.map { it.asJsonObject }.filter { allowed == null || it["id"].asInt in allowed }
        val sections = kb["sections"].asJsonArray.map { it.asJsonObject }
        val articles = kb["articles"].asJsonArray.map { it.asJsonObject }
        fun JsonObject.int(key: String) = get(key)?.asInt
        fun slug(s: String) = s.lowercase().replace(Regex("[^a-z0-9]+"), "-").trim('-')
        fun ref(list: List<JsonObject>, id: Int?) = list.firstOrNull { it.int("id") == id }?.let { mapOf("id" to id, "name" to it.str("name")) }
        fun item(o: JsonObject, i: Int, isSection: Boolean): Map<String, Any?> = mapOf(
            "id" to o.int("id"), "name" to (o.str("title") ?: o.str("name")), "slugTitle" to slug(o.str("title") ?: o.str("name")!!),
            "position" to i + 1, "isSection" to isSection, "category" to ref(categories, o.int("categoryId")),
            "section" to ref(sections, if (isSection) o.int("id") else o.int("sectionId")),
            "createdOn" to o.str("updatedOn"), "lastModifiedOn" to o.str("updatedOn"), "publishedOn" to o.str("updatedOn"),
            "isReplicated" to false, "isArticleReplicated" to false,
            "articleCount" to if (isSection) articles.count { it.int("sectionId") == o.int("id") } else 0)
        return when {
            p == listOf("categories") -> json(mapOf(
                "categoryList" to categories.drop((page - 1) * perPage).take(perPage).map { c ->
                    mapOf("id" to c.int("id"), "name" to c.str("name"), "description" to c.str("description"),
                        "articleCount" to articles.count { it.int("categoryId") == c.int("id") })
                },
                "isKbSectionInWidgetEnabled" to widget["settings"].asJsonObject["knowledgeBase"].asJsonObject["isEnabled"].asBoolean,
                "count" to categories.size))
            p == listOf("section_article", "list") -> {
                val categoryId = q("categoryid")?.toIntOrNull()
                val sectionId = q("sectionid")?.toIntOrNull()
                val text = q("searchtext")?.lowercase()
                val owner = sectionId?.let { id -> sections.firstOrNull { it.int("id") == id } } ?: categoryId?.let { id -> categories.firstOrNull { it.int("id") == id } }
                if ((categoryId != null || sectionId != null) && owner == null) return error(404, "Unknown category or section")
                val items = when {
                    sectionId != null -> articles.filter { it.int("sectionId") == sectionId }.map { it to false }
                    categoryId != null -> sections.filter { it.int("categoryId") == categoryId }.map { it to true } +
                        articles.filter { it.int("categoryId") == categoryId && it.int("sectionId") == null }.map { it to false }
                    else -> articles.filter { a -> categories.any { it.int("id") == a.int("categoryId") } }.map { it to false }
                }.mapIndexed { i, (o, isSection) -> item(o, i, isSection) }
                    .filter { text == null || (it["name"] as String).lowercase().contains(text) }
                json(mapOf("result" to items.drop((page - 1) * perPage).take(perPage), "count" to items.size,
                    "sectionArticleCount" to items.size, "title" to (owner?.str("name") ?: ""), "description" to owner?.str("description")))
            }
            p.size == 2 && p[0] == "search" -> {
                val terms = p[1].lowercase().split(Regex("\\s+")).filter { it.isNotEmpty() }
                fun rank(s: String) = if (terms.isEmpty()) 0.0 else terms.count { s.lowercase().contains(it) }.toDouble() / terms.size
                json(articles.filter { a -> categories.any { it.int("id") == a.int("categoryId") } }.map { a ->
                    mapOf("id" to a.int("id"), "title" to a.str("title"), "description" to a.str("description"),
                        "titleRank" to rank(a.str("title")!!), "descriptionRank" to rank(a.str("description")!!), "slugTitle" to slug(a.str("title")!!))
                }.filter { it["titleRank"] as Double + it["descriptionRank"] as Double > 0 }
                    .sortedWith(compareByDescending<Map<String, Any?>> { it["titleRank"] as Double }.thenByDescending { it["descriptionRank"] as Double })
                    .drop((page - 1) * perPage).take(perPage))
            }
            else -> error(404, "No such knowledge-base endpoint")
        }
    }

    companion object {
        const val VERSION = "1.0.0"
    }
}

/** Starts the stand-in on the port given as the first argument (default 8080) and runs until stopped. */
fun main(args: Array<String>) {
    val backend = ChatBackend(args.firstOrNull()?.toInt() ?: 8080)
    backend.log = { println(it) }
    val url = backend.start()
    println("Chat backend stand-in: brand URL $url, appToken ${backend.appToken}, XMPP ${backend.wsUrl}, widget JID ${backend.toJid}")
    backend.agents.forEach { println("  agent ${backend.agentJid(it["id"].asInt)} token ${it["token"].asString}") }
    Runtime.getRuntime().addShutdownHook(Thread { backend.stop() })
    CountDownLatch(1).await()
}
