/*
 * Stand-in for the chat backend (stubs/backend; compiled with the tests, never shipped): the XMPP
 * side, spoken over the WebSocket that ChatBackend upgrades on /ws, one XML element per text frame
 * as services/XmppServer*.kt speaks it. It answers the stream open, checks SASL PLAIN against the
 * tokens the REST API issued (agents: useragent_<id> with the token from data/agents.json), accepts
 * bind, session and carbons, routes messages between connected JIDs (a user's message to the
 * widget's JID reaches every connected agent), archives them per thread with an archive id and a
 * time stamp, sends a server receipt for each user message, keeps message statuses from the
 * receipts it passes on, answers MAM queries from the archive (flip-page, RSM before/after, time
 * window) ending with fin, answers pings and pings each session. It can end a JID's sessions from
 * its side (a close frame, after a stream error when given); a requester blocked by an agent gets
 * the Blocked stream error before the close, and so does each later login of it.
 */
package chatbackend

import java.io.StringReader
import java.io.StringWriter
import java.time.Instant
import java.util.Base64
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.transform.OutputKeys
import javax.xml.transform.TransformerFactory
import javax.xml.transform.dom.DOMSource
import javax.xml.transform.stream.StreamResult
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.w3c.dom.Element
import org.xml.sax.InputSource

internal class XmppHub(private val backend: ChatBackend, private val pingSeconds: Long) {
    private class Session(val ws: WebSocket) {
        var jid: String? = null
        val resource = UUID.randomUUID().toString().take(8)
    }
    class Entry(val archiveId: String, val thread: String, val msgId: String, val stamp: Instant, val agentId: Int?, var status: Int, val xml: Element)

    private val sessions = LinkedHashMap<WebSocket, Session>()
    private val archive = mutableListOf<Entry>()
    private val blocked = mutableSetOf<String>()
    private var archiveSeq = 0L
    private var pingSeq = 0L
    private val pinger = Executors.newSingleThreadScheduledExecutor { Thread(it, "xmpp-ping").apply { isDaemon = true } }
    private val domain get() = backend.domain

    fun start() {
        pinger.scheduleAtFixedRate({
            synchronized(backend.lock) {
                sessions.values.filter { it.jid != null }.forEach {
                    it.ws.send("<iq xmlns='jabber:client' type='get' id='ping-${++pingSeq}' from='$domain' to='${it.jid}/${it.resource}'><ping xmlns='urn:xmpp:ping'/></iq>")
                }
            }
        }, pingSeconds, pingSeconds, TimeUnit.SECONDS)
    }

    fun stop() {
        pinger.shutdownNow()
        synchronized(backend.lock) { sessions.keys.toList().forEach { it.close(1001, "server stopping") } }
    }

    fun listener() = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) { synchronized(backend.lock) { sessions[webSocket] = Session(webSocket) } }
        override fun onMessage(webSocket: WebSocket, text: String) {
            synchronized(backend.lock) {
                val s = sessions[webSocket] ?: return
                try { frame(s, parse(text)) } catch (e: Exception) { backend.log("XMPP frame dropped ($e): $text") }
            }
        }
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null); gone(webSocket) }
        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = gone(webSocket)
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = gone(webSocket)
    }

    private fun gone(ws: WebSocket) { synchronized(backend.lock) { sessions.remove(ws) } }

    /** Ends [jid]'s sessions from the server side, sending [stanza] (a stream error) first when given. */
    fun close(jid: String, stanza: String? = null) = synchronized(backend.lock) {
        sessions.values.filter { it.jid == jid }.forEach { end(it, stanza) }
    }

    /** Blocks a requester (the local part of its JID): its sessions end with the Blocked stream error, and so do its later logins. */
    fun block(local: String) = synchronized(backend.lock) {
        blocked += local
        close("$local@$domain", BLOCKED)
    }

    private fun end(s: Session, stanza: String?) {
        stanza?.let { s.ws.send(it) }
        s.ws.close(1000, null)
        sessions.remove(s.ws)
    }

    fun isConnected(jid: String) = synchronized(backend.lock) { sessions.values.any { it.jid == jid } }
    fun entries(thread: String) = synchronized(backend.lock) { archive.filter { it.thread == thread } }

    private fun frame(s: Session, el: Element) {
        when (el.tagName) {
            "open" -> s.ws.send("<open xmlns='urn:ietf:params:xml:ns:xmpp-framing' from='$domain' id='${UUID.randomUUID()}' version='1.0' xml:lang='en'/>")
            "auth" -> {
                // PLAIN: authzid NUL authcid NUL password
                val parts = runCatching { String(Base64.getDecoder().decode(el.textContent.trim())).split('\u0000') }.getOrNull()
                if (el.getAttribute("mechanism") == "PLAIN" && parts?.size == 3 && backend.checkLogin(parts[1], parts[2])) {
                    if (parts[1] in blocked) return end(s, BLOCKED)
                    s.jid = "${parts[1]}@$domain"
                    s.ws.send("<success xmlns='urn:ietf:params:xml:ns:xmpp-sasl'/>")
                } else s.ws.send("<failure xmlns='urn:ietf:params:xml:ns:xmpp-sasl'><not-authorized/></failure>")
            }
            else -> when {
                s.jid == null -> s.ws.send("<failure xmlns='urn:ietf:params:xml:ns:xmpp-sasl'><not-authorized/></failure>")
                el.tagName == "iq" -> iq(s, el)
                el.tagName == "message" -> message(s, el)
            } // presence (carbons, thread) needs no answer
        }
    }

    private fun iq(s: Session, el: Element) {
        val id = esc(el.getAttribute("id"))
        val type = el.getAttribute("type")
        when {
            type == "result" || type == "error" -> {} // pongs
            first(el, "bind") != null -> s.ws.send("<iq xmlns='jabber:client' type='result' id='$id'><bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'><jid>${s.jid}/${s.resource}</jid></bind></iq>")
            first(el, "query") != null -> mam(s, id, first(el, "query")!!)
            else -> s.ws.send("<iq xmlns='jabber:client' type='result' id='$id' from='$domain' to='${s.jid}/${s.resource}'/>") // session, ping
        }
    }

    private fun message(s: Session, el: Element) {
        val from = s.jid!!
        if (el.getAttribute("type") == "error") return
        if (bare(el.getAttribute("to")) == from) {
            // the client's own copy: to the user's other connections, and the copied message counts as sent
            el.setAttribute("from", from)
            deliver(from, el, except = s)
            val inner = first(el, "forwarded")?.let { first(it, "message") } ?: return
            if (bare(inner.getAttribute("from")) == from) route(from, inner.cloneNode(true) as Element, s)
        } else route(from, el, s)
    }

    /** Adds a message the REST API makes, as if [from] had sent it. */
    fun post(from: String, xml: String) = synchronized(backend.lock) { route(from, parse(xml), null) }

    private fun route(from: String, el: Element, sender: Session?) {
        el.setAttribute("from", from)
        val to = bare(el.getAttribute("to"))
        if (to.isEmpty()) return
        val thread = childText(el, "thread").orEmpty()
        val id = el.getAttribute("id").ifEmpty { UUID.randomUUID().toString().also { el.setAttribute("id", it) } }
        val agentId = agentId(from)
        if (agentId == null && to == backend.toJid && !backend.owns(local(from), thread)) {
            sender?.ws?.send("<message xmlns='jabber:client' type='error' from='$to' to='$from' id='${esc(id)}'><thread>${esc(thread)}</thread>" +
                "<error type='auth'><forbidden xmlns='urn:ietf:params:xml:ns:xmpp-stanzas'/></error></message>")
            return
        }
        // receipts passed on also set the status the archive reports
        first(el, "received")?.let { r ->
            val status = r.getAttribute("status").toIntOrNull() ?: return@let
            val ids = r.getAttribute("ids").ifEmpty { r.getAttribute("id") }.split(',').map { it.trim() }
            archive.filter { it.thread == thread && it.msgId in ids && it.status < status }.forEach { it.status = status }
        }
        val storable = thread.isNotEmpty() && listOf("no-store", "received", "rtt").none { first(el, it) != null }
        if (storable) {
            if (archive.any { it.thread == thread && it.msgId == id }) return // already sent through the client's own copy
            val archiveId = (++archiveSeq).toString()
            el.appendChild(el.ownerDocument.createElement("archived").apply {
                setAttribute("xmlns", "urn:xmpp:mam:tmp"); setAttribute("by", domain); setAttribute("id", archiveId)
            })
            archive += Entry(archiveId, thread, id, Instant.now(), agentId, 1, el)
        }
        if (to == backend.toJid) sessions.values.filter { agentId(it.jid) != null }.forEach { it.ws.send(xml(el)) }
        else deliver(to, el, except = null)
        if (agentId == null && storable && first(el, "request") != null) deliver(from, parse(
            "<message xmlns='jabber:client' type='chat' from='$to' to='$from' id='${UUID.randomUUID()}'>" +
                "<received xmlns='urn:xmpp:receipts' id='${esc(id)}' status='1'/><thread>${esc(thread)}</thread></message>"), except = null)
    }

    private fun mam(s: Session, iqId: String, q: Element) {
        val jid = s.jid!!
        fun field(name: String) = all(q, "field").firstOrNull { it.getAttribute("var") == name }
            ?.let { (first(it, "value") ?: it).textContent.trim() }?.takeIf { it.isNotEmpty() }
        val thread = field("thread").orEmpty()
        if (agentId(jid) == null && !backend.owns(local(jid), thread)) {
            s.ws.send("<iq xmlns='jabber:client' type='error' id='$iqId' to='$jid'><error type='auth'><forbidden xmlns='urn:ietf:params:xml:ns:xmpp-stanzas'/></error></iq>")
            return
        }
        val start = field("start")?.let { Instant.parse(it) }
        val end = field("end")?.let { Instant.parse(it) }
        val list = entries(thread).filter { (start == null || !it.stamp.isBefore(start)) && (end == null || !it.stamp.isAfter(end)) }
        val set = first(q, "set")
        val max = set?.let { first(it, "max") }?.textContent?.trim()?.toIntOrNull()
        val before = set?.let { first(it, "before") }?.textContent?.trim()
        val after = set?.let { first(it, "after") }?.textContent?.trim()
        val (from, to) = when {
            before != null -> {
                val e = if (before.isEmpty()) list.size else list.indexOfFirst { it.archiveId == before }.coerceAtLeast(0)
                (e - (max ?: e)).coerceAtLeast(0) to e
            }
            after != null -> {
                val b = list.indexOfFirst { it.archiveId == after } + 1
                b to (b + (max ?: list.size)).coerceAtMost(list.size)
            }
            else -> 0 to (max ?: list.size).coerceAtMost(list.size)
        }
        val page = list.subList(from, to)
        val queryId = esc(q.getAttribute("queryid"))
        (if (first(q, "flip-page") != null) page.reversed() else page).forEach {
            s.ws.send("<message xmlns='jabber:client' from='$domain' to='$jid' id='${UUID.randomUUID()}'>" +
                "<result xmlns='urn:xmpp:mam:2' queryid='$queryId' id='${it.archiveId}'><forwarded xmlns='urn:xmpp:forward:0'>" +
                "<delay xmlns='urn:xmpp:delay' stamp='${it.stamp}'/>${xml(it.xml)}</forwarded>" +
                "<message_status status='${it.status}'/></result></message>")
        }
        val complete = if (before != null) from == 0 else to == list.size
        val rsm = if (page.isEmpty()) "<count>${list.size}</count>"
        else "<first index='$from'>${page.first().archiveId}</first><last>${page.last().archiveId}</last><count>${list.size}</count>"
        s.ws.send("<iq xmlns='jabber:client' type='result' id='$iqId' to='$jid'><fin xmlns='urn:xmpp:mam:2' complete='$complete'>" +
            "<set xmlns='http://jabber.org/protocol/rsm'>$rsm</set></fin></iq>")
    }

    private fun deliver(to: String, el: Element, except: Session?) {
        val text = xml(el)
        sessions.values.filter { it.jid == to && it != except }.forEach { it.ws.send(text) }
    }

    private fun agentId(jid: String?) = jid?.let { Regex("^useragent_(\\d+)@").find(it)?.groupValues?.get(1)?.toIntOrNull() }
    private fun bare(jid: String) = jid.substringBefore('/')
    private fun local(jid: String) = jid.substringBefore('@')
    private fun all(el: Element, tag: String) = el.getElementsByTagName(tag).let { n -> (0 until n.length).map { n.item(it) as Element } }
    private fun first(el: Element, tag: String) = el.getElementsByTagName(tag).item(0) as? Element
    fun childText(el: Element, tag: String): String? = first(el, tag)?.textContent

    fun xml(el: Element): String = StringWriter().also {
        TransformerFactory.newInstance().newTransformer().apply { setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes") }
            .transform(DOMSource(el), StreamResult(it))
    }.toString()

    private fun parse(text: String): Element =
        DocumentBuilderFactory.newInstance().apply { isExpandEntityReferences = false }.newDocumentBuilder()
            .parse(InputSource(StringReader(text))).documentElement

    companion object {
        private const val BLOCKED = "<stream:error xmlns:stream='http://etherx.jabber.org/streams'><conflict xmlns='urn:ietf:params:xml:ns:xmpp-streams'/>" +
            "<text xmlns='urn:ietf:params:xml:ns:xmpp-streams'>Blocked</text></stream:error>"
        fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&apos;").replace("\"", "&quot;")
    }
}
