// Stand-in server (not the real service): a plain HTTP/1.1 + websocket server on 127.0.0.1 that
// answers the app's sign-in, billing and cloud API calls from what the app sent it, in memory.
// The app reaches it through the system property `belmevo.server` (data/remote/ServerOverride.kt).
package com.belmevo.stubs.server

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URLDecoder
import java.time.Instant
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/** A failed call: [status] with a JSON body. */
class HttpError(val status: Int, val body: JsonObject) : Exception(body.toString()) {
    constructor(status: Int, error: String, message: String = error) :
        this(status, obj("error" to error, "error_code" to error, "message" to message))
}

/** One request as the server read it. */
class Call(
    val method: String,
    val path: String,
    val query: Map<String, String>,
    private val headers: Map<String, String>,
    val body: ByteArray,
    internal val socket: Socket,
    internal val input: InputStream,
) {
    /** The path's `{name}` parts, decoded. */
    var params: List<String> = emptyList()
        internal set

    fun header(name: String): String? = headers[name.lowercase()]

    /** The host the app named (ServerOverride sends it in X-Forwarded-Host). */
    val host: String get() = header("x-forwarded-host").orEmpty()
    val deviceId: String? get() = header("x-device-id")

    val json: JsonObject by lazy {
        runCatching { JsonParser.parseString(String(body, Charsets.UTF_8)).asJsonObject }.getOrDefault(JsonObject())
    }

    /** The same request with another body (the stand-in computer's opened frame). */
    fun withBody(body: ByteArray): Call = Call(method, path, query, headers, body, socket, input).also { it.params = params }

    fun bearer(): String? = header("authorization")?.removePrefix("Bearer ")?.trim()?.takeIf { it.isNotEmpty() }
}

/** What a route answers. */
sealed class Reply {
    class Json(val status: Int, val body: JsonElement) : Reply()
    class Bytes(val status: Int, val contentType: String, val body: ByteArray) : Reply()
    /** A text/event-stream: [write] runs with the open stream and ends it by returning. */
    class Stream(val headers: Map<String, String> = emptyMap(), val write: (Sse) -> Unit) : Reply()
    class Redirect(val location: String) : Reply()
    /** The route took the socket over (a websocket). */
    object Upgraded : Reply()
}

/** Server-sent events on an open response. */
class Sse(private val out: OutputStream) {
    @Throws(IOException::class)
    fun event(data: JsonElement, event: String? = null, id: Long? = null) {
        val text = buildString {
            if (id != null) append("id: $id\n")
            if (event != null) append("event: $event\n")
            append("data: ").append(data.toString()).append("\n\n")
        }
        send(text)
    }

    @Throws(IOException::class)
    fun comment(text: String) = send(": $text\n\n")

    @Synchronized
    private fun send(text: String) {
        out.write(text.toByteArray(Charsets.UTF_8))
        out.flush()
    }
}

class Route(val method: String, val pattern: Regex, val handle: (Call) -> Reply)

/** The routes of one area, registered with [get], [post] ... on paths with `{name}` parts. */
open class Routes {
    val routes = mutableListOf<Route>()

    fun on(method: String, path: String, handle: (Call) -> Reply) {
        val regex = path.split('/').joinToString("/") { if (it.startsWith("{")) "([^/]+)" else Regex.escape(it) }
        routes += Route(method, Regex(regex), handle)
    }

    fun get(path: String, handle: (Call) -> Reply) = on("GET", path, handle)
    fun post(path: String, handle: (Call) -> Reply) = on("POST", path, handle)
    fun put(path: String, handle: (Call) -> Reply) = on("PUT", path, handle)
    fun patch(path: String, handle: (Call) -> Reply) = on("PATCH", path, handle)
    fun delete(path: String, handle: (Call) -> Reply) = on("DELETE", path, handle)
}

class StandInServer private constructor(private val server: ServerSocket) {
    val baseUrl: String = "http://127.0.0.1:${server.localPort}"
    val port: Int get() = server.localPort
    /** Changes with each start, as the real service's epoch does with each deployment. */
    val epoch: String = newId("epoch-")

    internal val auth = AuthState()
    internal val cloud = CloudState(this)
    internal val sockets = SocketHub(this)
    internal val media = MediaStore()
    private val workers: ExecutorService = Executors.newCachedThreadPool { r -> Thread(r, "stand-in").apply { isDaemon = true } }
    private val routes: List<Route> = listOf(
        authRoutes(auth), cloudRoutes(this), mediaRoutes(this), agentRoutes(this).withComputerE2E(this), cursorRoutes(this), managedRoutes(this), remoteRoutes(this), speechRoutes(this),
        firmwareRoutes(this),
    ).flatMap { it.routes } + Route("GET", Regex("/ws"), sockets::upgrade)

    /** The account with [email], confirmed, for tests and the start console. */
    fun addAccount(email: String, password: String): String = auth.addAccount(email, password).id

    /**
     * The newest app release the server offers, and the oldest it still serves: the app's own
     * (3.1.10) unless the environment sets `STAND_IN_LATEST_APP` / `STAND_IN_MINIMUM_APP`.
     */
    @Volatile var latestApp = System.getenv("STAND_IN_LATEST_APP") ?: "3.1.10"
    @Volatile var minimumApp = System.getenv("STAND_IN_MINIMUM_APP") ?: "3.1.10"

    /** The device firmware the server offers, the newest release per hardware revision (FirmwareRoutes.kt). */
    internal val firmware = java.util.concurrent.ConcurrentHashMap<String, FirmwareRelease>()

    fun publishFirmware(hardwareRevision: String, version: String, image: ByteArray, changelog: String? = null) {
        firmware[hardwareRevision] = FirmwareRelease(hardwareRevision, version, image, changelog)
    }

    /** The account of [email], as the server keeps it. */
    fun account(email: String): Account? = auth.account(email)

    /** The OpenClaw pairing code the stand-in computer shows for [email]'s account (printed when issued). */
    fun pairingCode(email: String): String? = auth.account(email)?.let(auth::pairingCode)

    /** The last email code sent to [email] (the server also prints it). */
    fun emailCode(email: String): String? = auth.lastCode(email)

    /** The signed-in account a cloud call is made for (its device is noted); 401 otherwise. */
    internal fun user(call: Call): UserCloud {
        val session = auth.session(call.bearer())
        // An account with a second factor is served only once this session has passed it.
        if (session.aal != "aal2" && session.account.factors.any { it.verified } && !call.path.startsWith("/api/v1/account/mfa/")) {
            throw HttpError(401, "mfa_required", "The second factor is required")
        }
        val user = cloud.of(session.account)
        call.deviceId?.let { id ->
            // A revoked device may still appeal, and leave (its row goes: its next sign-in starts afresh).
            if (user.devices[id]?.str("revokedAt") != null && call.path !in REVOKED_DEVICE_PATHS) throw HttpError(401, "device_revoked")
            user.deviceSeen(id, obj("platform" to call.header("x-belmevo-platform"), "appVersion" to call.header("x-belmevo-version")))
        }
        return user
    }

    fun stop() {
        runCatching { server.close() }
        sockets.closeAll()
        workers.shutdownNow()
    }

    private fun accept() {
        while (!server.isClosed) {
            val socket = try { server.accept() } catch (e: IOException) { return }
            workers.execute { serve(socket) }
        }
    }

    private fun serve(socket: Socket) {
        var keep = false
        try {
            val input = BufferedInputStream(socket.getInputStream())
            val call = read(socket, input) ?: return
            val out = socket.getOutputStream()
            val reply = try {
                dispatch(call)
            } catch (e: HttpError) {
                Reply.Json(e.status, e.body)
            } catch (e: Exception) {
                Reply.Json(500, obj("error" to "internal", "message" to e.toString()))
            }
            when (reply) {
                is Reply.Json -> write(out, reply.status, "application/json; charset=utf-8", reply.body.toString().toByteArray())
                is Reply.Bytes -> write(out, reply.status, reply.contentType, reply.body)
                is Reply.Redirect -> write(out, 302, "text/plain", ByteArray(0), "Location: ${reply.location}\r\n")
                is Reply.Stream -> {
                    val extra = reply.headers.entries.joinToString("") { (k, v) -> "$k: $v\r\n" }
                    out.write(("HTTP/1.1 200 OK\r\nContent-Type: text/event-stream\r\nCache-Control: no-cache\r\n$extra" +
                        "Connection: close\r\n\r\n").toByteArray())
                    out.flush()
                    runCatching { reply.write(Sse(out)) }
                }
                Reply.Upgraded -> keep = true
            }
        } catch (_: IOException) {
        } finally {
            if (!keep) runCatching { socket.close() }
        }
    }

    private fun dispatch(call: Call): Reply {
        var pathFound = false
        for (route in routes) {
            val match = route.pattern.matchEntire(call.path) ?: continue
            pathFound = true
            if (route.method != call.method) continue
            call.params = match.groupValues.drop(1).map { URLDecoder.decode(it, "UTF-8") }
            return route.handle(call)
        }
        throw if (pathFound) HttpError(405, "method_not_allowed") else HttpError(404, "not_found", "No such endpoint: ${call.path}")
    }

    private fun read(socket: Socket, input: InputStream): Call? {
        val line = readLine(input) ?: return null
        val parts = line.split(' ')
        if (parts.size < 2) return null
        val headers = mutableMapOf<String, String>()
        while (true) {
            val h = readLine(input) ?: return null
            if (h.isEmpty()) break
            val colon = h.indexOf(':')
            if (colon > 0) headers[h.substring(0, colon).trim().lowercase()] = h.substring(colon + 1).trim()
        }
        val body = when {
            headers["transfer-encoding"]?.contains("chunked") == true -> readChunked(input)
            else -> readExactly(input, headers["content-length"]?.toIntOrNull() ?: 0)
        }
        val target = parts[1]
        val query = target.substringAfter('?', "").split('&').filter { it.isNotEmpty() }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
        }
        return Call(parts[0], target.substringBefore('?'), query, headers, body, socket, input)
    }

    companion object {
        private val REVOKED_DEVICE_PATHS = setOf("/api/v1/support/appeal", "/api/v1/devices/sessions/me/leave")

        /** Starts a server on 127.0.0.1:[port] (0 picks a free port). */
        fun start(port: Int = 0): StandInServer {
            val server = StandInServer(ServerSocket(port, 50, InetAddress.getByName("127.0.0.1")))
            Thread(server::accept, "stand-in-accept").apply { isDaemon = true }.start()
            return server
        }

        /** Runs the server alone: `StandInServer [port]`. */
        @JvmStatic
        fun main(args: Array<String>) {
            val server = start(args.firstOrNull()?.toIntOrNull() ?: 0)
            println("Stand-in server on ${server.baseUrl} (set -D${"belmevo.server"}=${server.baseUrl})")
            Thread.currentThread().join()
        }

        internal fun readLine(input: InputStream): String? {
            val buf = ByteArrayOutputStream()
            while (true) {
                val b = input.read()
                if (b < 0) return if (buf.size() == 0) null else buf.toString("ISO-8859-1")
                if (b == '\n'.code) return buf.toString("ISO-8859-1").trimEnd('\r')
                buf.write(b)
            }
        }

        internal fun readExactly(input: InputStream, n: Int): ByteArray {
            val out = ByteArray(n)
            var off = 0
            while (off < n) {
                val r = input.read(out, off, n - off)
                if (r < 0) throw IOException("short body")
                off += r
            }
            return out
        }

        private fun readChunked(input: InputStream): ByteArray {
            val out = ByteArrayOutputStream()
            while (true) {
                val size = (readLine(input) ?: break).substringBefore(';').trim().toInt(16)
                if (size == 0) { readLine(input); break }
                out.write(readExactly(input, size))
                readLine(input)
            }
            return out.toByteArray()
        }

        private fun write(out: OutputStream, status: Int, contentType: String, body: ByteArray, extra: String = "") {
            out.write(("HTTP/1.1 $status ${if (status < 400) "OK" else "Error"}\r\nContent-Type: $contentType\r\n$extra" +
                "Content-Length: ${body.size}\r\nConnection: close\r\n\r\n").toByteArray())
            out.write(body)
            out.flush()
        }
    }
}

// ---- JSON and small helpers shared by the route files ----

fun obj(vararg pairs: Pair<String, Any?>): JsonObject = JsonObject().apply { pairs.forEach { (k, v) -> add(k, json(v)) } }

fun arr(items: Iterable<Any?>): JsonArray = JsonArray().apply { items.forEach { add(json(it)) } }

fun json(v: Any?): JsonElement = when (v) {
    null -> JsonNull.INSTANCE
    is JsonElement -> v
    is String -> JsonPrimitive(v)
    is Number -> JsonPrimitive(v)
    is Boolean -> JsonPrimitive(v)
    is Map<*, *> -> JsonObject().apply { v.forEach { (k, x) -> add(k.toString(), json(x)) } }
    is Iterable<*> -> arr(v)
    else -> JsonPrimitive(v.toString())
}

fun JsonObject.str(key: String): String? = get(key)?.takeIf { it.isJsonPrimitive }?.asString?.takeIf { it.isNotEmpty() }
fun JsonObject.bool(key: String): Boolean? = get(key)?.takeIf { it.isJsonPrimitive }?.asBoolean
fun JsonObject.long(key: String): Long? = get(key)?.takeIf { it.isJsonPrimitive }?.let { runCatching { it.asLong }.getOrNull() }
fun JsonObject.objOrNull(key: String): JsonObject? = get(key)?.takeIf { it.isJsonObject }?.asJsonObject
fun JsonObject.arrOrEmpty(key: String): JsonArray = get(key)?.takeIf { it.isJsonArray }?.asJsonArray ?: JsonArray()

/** A deep copy of [from]'s fields laid over this object. */
fun JsonObject.merge(from: JsonObject): JsonObject = apply { from.entrySet().forEach { (k, v) -> add(k, v.deepCopy()) } }

fun reply(body: JsonElement, status: Int = 200) = Reply.Json(status, body)
fun ok(vararg pairs: Pair<String, Any?>) = Reply.Json(200, if (pairs.isEmpty()) obj("ok" to true) else obj(*pairs))

fun newId(prefix: String = ""): String = prefix + UUID.randomUUID().toString()
/** ISO 8601 in UTC with at most milliseconds, the precision the app parses. */
fun nowIso(): String = Instant.now().truncatedTo(java.time.temporal.ChronoUnit.MILLIS).toString()
fun nowMs(): Long = System.currentTimeMillis()
