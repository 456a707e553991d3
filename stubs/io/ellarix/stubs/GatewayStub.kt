/*
 * Stand-in for the vendor's gateway, which can't be had here (stubs/, not part of the library).
 * A small working replacement on the JDK's HTTP server and the project's own io.ellarix.data.json
 * classes: it serves POST /connect, POST /raw-event/{sessionId} and POST /sdk-error on
 * 127.0.0.1:8080 (the port Environment.Dev names), keeps what it received in memory and prints one
 * line per request. It can be set to refuse an app key (403) or to throttle raw events (429).
 */
package io.ellarix.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import io.ellarix.data.json.ApCo
import io.ellarix.data.json.NeSs
import io.ellarix.data.json.RaEv
import io.ellarix.data.json.RaEvAr
import io.ellarix.data.json.Rep
import io.ellarix.data.web.Headers
import io.ktor.util.decodeBase64String
import kotlinx.serialization.json.Json
import java.net.InetSocketAddress
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class GatewayStub(private val port: Int = 8080) {

    /** Answered in the ApCo of every connect. */
    @Volatile var refreshRate: Int = 60_000
    @Volatile var forceRefresh: Boolean = false

    /** App keys (plain, as the app sends them Base64-encoded) that get a 403 on connect. */
    val refusedAppKeys: MutableSet<String> = Collections.synchronizedSet(mutableSetOf())

    /** When set, raw events get a 429 with this Retry-After value instead of being stored. */
    @Volatile var retryAfter: String? = null

    /** Every NeSs that connected, in order. */
    val connects = CopyOnWriteArrayList<NeSs>()
    /** Events received, per session id. */
    val events = ConcurrentHashMap<String, MutableList<RaEv>>()
    val reports = CopyOnWriteArrayList<Rep>()
    /** One line per request: "POST path -> status". */
    val requests = CopyOnWriteArrayList<String>()

    private val json = Json { ignoreUnknownKeys = true }
    private var server: HttpServer? = null

    fun start(): GatewayStub {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
            createContext("/connect") { exchange -> exchange.answer { connect(it) } }
            createContext("/raw-event/") { exchange -> exchange.answer { rawEvents(it) } }
            createContext("/sdk-error") { exchange -> exchange.answer { sdkError(it) } }
            start()
        }
        return this
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    /** All events that reached the gateway, whatever their session. */
    fun allEvents(): List<RaEv> = events.values.flatMap { synchronized(it) { it.toList() } }

    private class Reply(val status: Int, val body: String = "", val note: String = "")

    private fun HttpExchange.answer(handle: (HttpExchange) -> Reply) {
        val reply = try {
            if (requestMethod != "POST") Reply(405) else handle(this)
        } catch (e: Exception) {
            Reply(400, note = e.toString())
        }
        val line = "POST ${requestURI.path} -> ${reply.status}"
        requests.add(line)
        println("[gateway] $line${if (reply.note.isEmpty()) "" else " ${reply.note}"}")
        val bytes = reply.body.toByteArray()
        if (bytes.isNotEmpty()) responseHeaders.add("Content-Type", "application/json")
        sendResponseHeaders(reply.status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) responseBody.use { it.write(bytes) }
        close()
    }

    private fun HttpExchange.bodyText() = requestBody.use { it.readBytes().decodeToString() }

    private fun connect(exchange: HttpExchange): Reply {
        val session = json.decodeFromString(NeSs.serializer(), exchange.bodyText())
        val apiKey = exchange.requestHeaders.getFirst(Headers.API_KEY)
        if (apiKey == null || exchange.requestHeaders.getFirst(Headers.SESSION_KEY) == null) {
            return Reply(401)
        }
        if (apiKey.decodeBase64String() in refusedAppKeys) return Reply(403)
        connects.add(session)
        events.putIfAbsent(session.id, Collections.synchronizedList(mutableListOf()))
        val apCo = ApCo(refreshRate, forceRefresh)
        return Reply(200, json.encodeToString(ApCo.serializer(), apCo), "session=${session.id} $apCo")
    }

    private fun rawEvents(exchange: HttpExchange): Reply {
        val sessionId = exchange.requestURI.path.removePrefix("/raw-event/")
        val received = json.decodeFromString(RaEvAr.serializer(), exchange.bodyText()).array.toList()
        val stored = events[sessionId] ?: return Reply(404)
        retryAfter?.let { wait ->
            exchange.responseHeaders.add("Retry-After", wait)
            return Reply(429)
        }
        stored.addAll(received)
        return Reply(200, note = received.joinToString(" | ", "[", "]") { it.content.oneLine() })
    }

    private fun sdkError(exchange: HttpExchange): Reply {
        val rep = json.decodeFromString(Rep.serializer(), exchange.bodyText())
        val appKey = exchange.requestHeaders.getFirst(Headers.API_ERROR_KEY)?.let { Rep.extractAppFromKey(it) }
        if (appKey == null || appKey != rep.appKey) return Reply(400)
        reports.add(rep)
        return Reply(200, note = "app=$appKey error=${rep.error.oneLine()}")
    }

    /** First line of a text, with the count of the lines left out. */
    private fun String.oneLine(): String {
        val lines = lines()
        return if (lines.size <= 1) this else "${lines[0]} (+${lines.size - 1} lines)"
    }
}
