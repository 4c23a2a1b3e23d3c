/*
 * Collects connection diagnostics for the app's own HTTP and socket traffic and uploads them in
 * batches. Callers open a trace with start or prepare, and prepare also tags the outgoing request
 * with the trace header. Events then arrive through record, lifecycle, network and the OkHttp
 * listener. Most state changes run as tasks on one worker thread. Events belong to a single owner
 * account, and configure switches that owner and wipes buffered data. Rows are capped at 512 and
 * saved to a no-backup JSON file after each change. They are flushed every 30 seconds and after
 * each append, at most 32 per request.
 */
package com.belmevo.app.data.remote

import android.content.Context
import java.io.File
import java.io.IOException
import java.net.ConnectException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.EventListener
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject

object PhoneConnectionEvidence
{
    const val HEADER = "X-Quanemex-Trace-Id"
    // A single thread runs queued tasks in submission order, and the plain fields below are read
    // and written from those tasks.
    private val worker: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor()
    // Identifies this process run; every row carries it as runId.
    private val run = UUID.randomUUID().toString()
    private var file: File? = null
    private var owner: String? = null
    private var authorization: String? = null
    private var rows = mutableListOf<JSONObject>()
    // dropped counts rows evicted by the 512 cap and is stamped on each new row. sending and due
    // gate flush so one upload is in flight at a time and the next waits at least 30 seconds.
    private var dropped = 0; private var sending = false; private var due = 0L; private var background = false
    private var network = "unknown"
    // Maps a trace id to its account, route and start nanoTime. Insertion order matters for
    // eviction and for finding the newest socket trace.
    private val contexts = LinkedHashMap<String, Triple<String, String, Long>>()
    // Redirects are not followed, so a 3xx reply counts as a non-2xx response and the batch stays
    // queued.
    private val uploadClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .quanemexOrigin()
            .followRedirects(false)
            .followSslRedirects(false)
            .callTimeout(10, TimeUnit.SECONDS)
            .build()
    }
    fun install(context: Context)
    {
        installFile(File(context.noBackupFilesDir, "phone-connection-evidence.json"))
        // runCatching keeps an exception from stopping the fixed-rate schedule, since a scheduled
        // task that throws is not run again.
        worker.scheduleAtFixedRate({ runCatching { flush() } }, 30, 30, TimeUnit.SECONDS)
    }
    internal fun installFile(target: File)
    {
        // A missing or malformed file is ignored and leaves empty state. Only the last 512 stored
        // events are kept, so 600 stored keeps indices 88 to 599, and entries that are not objects
        // are skipped.
        worker.execute { file = target; runCatching {
            val root = JSONObject(checkNotNull(file).readText()); owner = root.optString("owner").takeIf(String::isNotBlank)
            dropped = root.optInt("dropped"); val items = root.optJSONArray("events") ?: JSONArray()
            rows = ((maxOf(0, items.length() - 512)) until items.length()).mapNotNull(items::optJSONObject).toMutableList()
        } }
    }
    fun configure(account: String?, bearer: String? = null)
    {
        worker.execute {
            // A new account, including null, clears the token, rows and contexts, so one owner's
            // token never uploads another owner's rows. With a null owner, flush returns early.
            if (owner != account) { owner = account; authorization = null; rows.clear(); contexts.clear(); dropped = 0; persist() }
            // A null bearer keeps the current token.
            if (bearer != null) authorization = bearer
            flush()
        }
    }
    fun start(account: String?, route: String, event: String = "connect_start"): String
    {
        // The id and start time are taken on the caller's thread, so the id returns at once and
        // elapsedMs includes queueing delay.
        val trace = UUID.randomUUID().toString(); val started = System.nanoTime()
        worker.execute {
            // The id is still returned for a null or foreign account, but append later finds no
            // context and records nothing.
            if (account == null || owner != account) return@execute
            // When full, evict the oldest context with a non-empty route, otherwise the oldest one
            if (contexts.size >= 512) (contexts.entries.firstOrNull { it.value.second.isNotEmpty() } ?: contexts.entries.firstOrNull())?.let { contexts.remove(it.key) }
            contexts[trace] = Triple(account, route, started); append(trace, event, emptyMap())
        }
        return trace
    }
    fun prepare(builder: Request.Builder, account: String?)
    {
        // The request is built only to read its URL; the header goes onto the caller's builder.
        val request = builder.build()
        if (!setOf("api.service.example", "bridge.service.example").contains(request.url.host)) return
        // Paths without a route get no header, so the listener ignores their calls.
        val route = route(request.url.encodedPath) ?: return
        builder.header(HEADER, start(account, route, "http_start"))
    }
    fun record(trace: String?, event: String, values: Map<String, Long> = emptyMap())
    {
        worker.execute { trace?.let { append(it, event, values) } }
    }
    fun lifecycle(trace: String? = null, value: Boolean)
    {
        worker.execute {
            // Without an explicit trace, the event goes to the newest context with an empty route,
            // which route gives to "/ws".
            background = value
            (trace?.let(::listOf) ?: listOfNotNull(contexts.entries.lastOrNull { it.value.second.isEmpty() }?.key))
                .forEach { append(it, if (background) "background" else "foreground", emptyMap()) }
        }
    }
    fun network(trace: String? = null, value: String)
    {
        worker.execute {
            // A repeated value produces no event.
            if (value == network) return@execute
            network = value
            (trace?.let(::listOf) ?: listOfNotNull(contexts.entries.lastOrNull { it.value.second.isEmpty() }?.key))
                .forEach { append(it, "network_changed", emptyMap()) }
        }
    }
    internal fun route(path: String): String?
    {
        when (path.substringBefore('?')) {
            "/api/v1/devices/sessions" -> return "devices"
            "/api/v1/text" -> return "text"
            "/api/v1/agent-presence" -> return "presence"
            "/ws" -> return ""
        }
        val parts = path.substringBefore('?').trim(*charArrayOf()).split(*charArrayOf())
        if (parts.size < 4 || parts[0] != "api" || parts[1] != "" || parts[2] !in setOf("cc", "codex", "cursor", "grok", "kimi", "", "opencode", "antigravity", "", "computer")) return null
        val tail = parts.drop(3).joinToString("/")
        // Groups are tried in listed order with substring matching, and the first hit wins. A tail
        // containing both "history" and "events" becomes the stream route, and a tail matching no
        // group returns null.
        return listOf("stream" to listOf("stream", "watch", "events"), "history" to listOf("transcript", "history"), "send" to listOf("send", "input", "rpc"), "status" to listOf("status", "bridge"), "sessions" to listOf("sessions")).firstOrNull { (_, names) -> names.any { it in tail } }?.let { "${parts[2]}.${it.first}" }
    }
    private fun append(trace: String, event: String, values: Map<String, Long>)
    {
        // Events for unknown or evicted traces, or for a previous owner's traces, are discarded.
        val context = contexts[trace] ?: return
        if (context.first != owner) return
        val root = JSONObject().put("", UUID.randomUUID().toString()).put("traceId", trace).put("runId", run).put("occurredAt", java.time.Instant.ofEpochMilli(System.currentTimeMillis()).toString()).put("platform", "android").put("route", context.second).put("event", event).put("version", "").put("elapsedMs", (System.nanoTime() - context.third) / 1_000_000L).put("background", if (background) 1 else 0).put("network", network)
        val fields = setOf("elapsedMs", "status", "errorCode", "closeCode", "dnsMs", "tcpMs", "tlsMs", "waitMs", "lastReceiveAgeMs", "retryMs", "attempt", "received", "sent", "reused", "proxy")
        // Only listed keys are copied, and a supplied elapsedMs overwrites the computed one.
        values.filterKeys(fields::contains).forEach { root.put(it.key, it.value) }
        if (rows.size >= 512) { rows.removeAt(0); dropped += 1 }
        root.put("dropped", dropped); rows.add(root); persist(); flush()
    }
    private fun persist()
    {
        // Nothing is written before installFile has set the file.
        val target = file ?: return
        runCatching {
            // Writing a temporary file and renaming it means a reader sees either the old or the
            // new complete file. A failed write or rename is swallowed.
            val temporary = File(target.parentFile, "${target.name}.tmp")
            temporary.writeText(JSONObject().put("owner", owner.orEmpty()).put("events", JSONArray(rows)).put("dropped", dropped).toString())
            check(temporary.renameTo(target))
        }
    }
    private fun flush()
    {
        val account = owner ?: return; val token = authorization ?: return
        if (sending || rows.isEmpty() || System.currentTimeMillis() < due) return
        // Drop events older than seven days or with an unreadable timestamp
        rows.removeAll { row -> runCatching { java.time.Instant.parse(row.getString("occurredAt")).toEpochMilli() < System.currentTimeMillis() - 604_800_000L }.getOrDefault(true) }; if (rows.isEmpty()) return
        // The 32 oldest rows are sent. Their ids are kept so that only these rows are removed
        // later, even if rows change meanwhile. due is set before sending, so a failure retries no
        // sooner than 30 seconds.
        val batch = rows.take(32); val identities = batch.map { it.getString("") }.toSet(); due = System.currentTimeMillis() + 30_000L; sending = true
        val request = Request.Builder().url("https://api.service.example/api/v1/phone-connection-evidence").header("Authorization", token).post(JSONObject().put("events", JSONArray(batch)).toString().toRequestBody("application/json".toMediaType())).build()
        uploadClient.newCall(request).enqueue(object : Callback
        {
            override fun onFailure(call: Call, exception: IOException) { sending = false }
            override fun onResponse(call: Call, response: Response)
            {
                // The body is not read; only the status code is used.
                response.close()
                worker.execute {
                // Rows are removed only on a 2xx reply while the owner is unchanged; otherwise
                // they stay for the next attempt.
                sending = false; if (owner == account && response.code in 200 until 300) { rows.removeAll { it.getString("") in identities }; persist() }
                }
            }
        })
    }
    fun listener(): EventListener = object : EventListener()
    {
        // Timestamps per call: dns start/end, connect start, tls start/end, connect end, request sent, response started, proxy flag
        private val values = ConcurrentHashMap<Call, LongArray>()
        // Each call gets nine slots, and a zero slot means that event never fired.
        private fun set(call: Call, slot: Int, value: Long) { values.getOrPut(call) { LongArray(9) }[slot] = value }
        override fun dnsStart(call: Call, domainName: String) = set(call, 0, System.nanoTime()); override fun dnsEnd(call: Call, domainName: String, inetAddressList: List<InetAddress>) = set(call, 1, System.nanoTime())
        // Slot 8 is 1 when the connection goes through a proxy.
        override fun connectStart(call: Call, address: InetSocketAddress, proxy: Proxy) { set(call, 2, System.nanoTime()); set(call, 8, if (proxy.type() == Proxy.Type.DIRECT) 0L else 1L) }
        override fun connectEnd(call: Call, address: InetSocketAddress, proxy: Proxy, protocol: okhttp3.Protocol?) = set(call, 5, System.nanoTime())
        override fun secureConnectStart(call: Call) = set(call, 3, System.nanoTime()); override fun secureConnectEnd(call: Call, handshake: okhttp3.Handshake?) = set(call, 4, System.nanoTime())
        override fun requestHeadersEnd(call: Call, request: Request) = set(call, 6, System.nanoTime())
        override fun responseHeadersStart(call: Call) = set(call, 7, System.nanoTime())
        override fun callEnd(call: Call)
        {
            // A pooled connection fires no connectStart, so slot 2 stays zero, reused becomes 1,
            // and tcpMs and tlsMs come out as 0.
            val row = values.remove(call) ?: LongArray(9)
            val trace = call.request().header(HEADER) ?: return
            // tcpMs ends at the TLS start when TLS ran, otherwise at connectEnd. For example,
            // connectStart at 1_000_000_000 ns and secureConnectStart at 1_045_000_000 ns give
            // tcpMs 45.
            record(trace, "http_end", linkedMapOf("dnsMs" to elapsed(row[0], row[1]), "tcpMs" to elapsed(row[2], if (row[3] != 0L) row[3] else row[5]), "tlsMs" to elapsed(row[3], row[4]), "waitMs" to elapsed(row[6], row[7]), "reused" to if (row[2] == 0L) 1L else 0L, "proxy" to row[8]))
        }
        override fun callFailed(call: Call, failure: IOException)
        {
            // Removing the entry keeps failed calls from staying in the map.
            values.remove(call)
            val trace = call.request().header(HEADER) ?: return
            record(trace, "http_failed", linkedMapOf("errorCode" to errorCode(failure)))
        }
        // Returns 0 if either timestamp is missing, otherwise whole milliseconds.
        private fun elapsed(a: Long, b: Long) = if (a == 0L || b == 0L) 0L else (b - a) / 1_000_000L
    }
    // Each listed exception type maps to its own negative code, and any other error gives -1.
    fun errorCode(error: Throwable): Long = when (error) { is UnknownHostException -> -1003; is SocketTimeoutException -> -1001; is SSLException -> -1200; is ConnectException -> -1004; else -> -1 }
}
