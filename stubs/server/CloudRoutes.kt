// Stand-in server (not the real service): the cloud API's account-level calls (chat sessions and
// history, sends, relay instances, gateway RPC, cron, billing that answers unpaid, push tokens,
// version check, dictionary, devices and the control device, account security). Each account's
// data is kept in memory; the hosted agent's reply is computed from the message (see [Agent]).
package com.belmevo.stubs.server

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.time.Duration
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

/** The stand-in for the agents that run on other machines: a reply computed from the message. */
object Agent {
    const val MODEL = "stand-in/echo"

    fun reply(text: String, attachments: List<String> = emptyList()): String {
        val said = text.trim()
        val parts = mutableListOf<String>()
        if (said.isNotEmpty()) parts += "You said: \"$said\" (${said.split(Regex("\\s+")).size} words)."
        if (attachments.isNotEmpty()) parts += "Received ${attachments.size} attachment(s): ${attachments.joinToString()}."
        return parts.joinToString(" ").ifEmpty { "Received an empty message." }
    }

    /** The reply in the pieces it streams in, a few words each. */
    fun chunks(reply: String): List<String> =
        Regex("\\S+\\s*").findAll(reply).map { it.value }.chunked(3).map { it.joinToString("") }.toList()

    fun pause() = Thread.sleep(30)
}

class ChatSession(val key: String) {
    val messages = CopyOnWriteArrayList<JsonObject>()
    @Volatile var title: String? = null
    @Volatile var updatedAt: String = nowIso()
    @Volatile var model: String = Agent.MODEL

    fun add(message: JsonObject) {
        messages += message
        updatedAt = nowIso()
        if (title == null && message.str("role") == "user") title = message.str("content")?.take(40)
    }

    fun json() = obj("key" to key, "title" to (title ?: key), "updatedAt" to updatedAt, "lastMessageAt" to updatedAt, "model" to model)
}

/** Everything the server keeps for one account. */
class UserCloud(private val server: StandInServer, val account: Account) {
    private val chatsByMode = ConcurrentHashMap<String, ConcurrentHashMap<String, ChatSession>>()
    private val configs = ConcurrentHashMap<String, JsonObject>()
    val unread = ConcurrentHashMap<String, Int>()
    val devices = ConcurrentHashMap<String, JsonObject>()
    val bridges = ConcurrentHashMap<String, Bridge>()
    val voiceClips = ConcurrentHashMap<String, JsonObject>()
    val remote = RemoteState()
    val recoveryCodes = CopyOnWriteArrayList<String>()
    val securityEvents = CopyOnWriteArrayList<JsonObject>()
    val skillPrefs = ConcurrentHashMap<String, JsonObject>()
    val deviceSkills = ConcurrentHashMap<String, Boolean>()
    val hardware = ConcurrentHashMap<String, JsonObject>()
    val accessories = ConcurrentHashMap<String, JsonObject>()
    val tasks = ConcurrentHashMap<String, JsonObject>()
    val e2eKeys = ConcurrentHashMap<String, ConcurrentHashMap<String, JsonObject>>()
    val connections = ConcurrentHashMap<String, JsonObject>()
    /** End-to-end protection: off until the app turns it on (then the stand-in computer seals Claude Code's and Codex's frames: ComputerE2E.kt). */
    @Volatile var e2ePolicy = obj("enabled" to false, "revision" to 0, "confirmed" to true, "pendingEngines" to listOf<String>())
    val deviceTools = ConcurrentHashMap<String, JsonArray>()
    val cronJobs = CopyOnWriteArrayList<JsonObject>()
    val cronRuns = CopyOnWriteArrayList<JsonObject>()
    val pushTokens = ConcurrentHashMap<String, JsonObject>()
    val pushEvents = CopyOnWriteArrayList<JsonObject>()
    /** Documents the app writes and reads back as they are (dictionary, preferences, ...). */
    val docs = ConcurrentHashMap<String, JsonElement>()
    @Volatile var control = obj("currentControlDeviceId" to null, "revision" to 0, "updatedAt" to null)

    fun chats(mode: String): ConcurrentHashMap<String, ChatSession> = chatsByMode.getOrPut(mode) { ConcurrentHashMap() }
    /** Plans granted to the account that the app has not yet shown (membership arrivals). */
    val arrivals = CopyOnWriteArrayList<JsonObject>()
    /** The arrivals the app has shown and consumed, oldest first (the receipts in settings). */
    val arrivalHistory = CopyOnWriteArrayList<JsonObject>()
    fun chat(mode: String, key: String): ChatSession? = chats(mode)[key]
    fun sessionList(mode: String) = chats(mode).values.sortedByDescending { it.updatedAt }.map { it.json() }

    /** The hosted agent ("cloud") answers entitled accounts only; a relay is the user's own agent. */
    fun readOnly(mode: String) = mode == "cloud" && !Billing.entitled(account)

    /** The account's relay: one instance serves both the OpenClaw and the Hermes mode. */
    @Volatile private var relay: JsonObject? = null

    fun instance(mode: String): JsonObject? = relay?.takeIf { mode in SocketHub.RELAY_MODES }
    fun availableModes() = listOf("cloud") + if (relay != null) SocketHub.RELAY_MODES else emptySet()

    fun ensureInstance(): Pair<JsonObject, Boolean> = synchronized(this) {
        relay?.let { return it to false }
        val created = obj("instanceId" to newId("inst-"), "instanceType" to "relay", "status" to "running",
            "subdomain" to "u${account.id.take(8)}-relay", "wsUrl" to server.baseUrl.replaceFirst("http", "ws") + "/ws",
            "createdAt" to nowIso(), "token" to newId("relay-"))
        relay = created
        created to true
    }

    fun removeInstance(): JsonObject? = synchronized(this) { relay.also { relay = null } }

    fun deviceSeen(deviceId: String, info: JsonObject?, online: Boolean? = null) {
        val row = devices.getOrPut(deviceId) {
            // A device signing in for the first time, after another one, is a security event.
            if (devices.isNotEmpty()) securityEvents += obj("id" to newId("se_"), "kind" to "new_device_login", "at" to nowMs(),
                "device" to obj("deviceId" to deviceId, "name" to info?.str("deviceName"), "platform" to info?.str("platform"), "class" to "phone"))
            obj("deviceId" to deviceId, "firstSeenAt" to nowIso(), "deviceClass" to "phone")
        }
        row.addProperty("lastSeenAt", nowIso())
        info?.str("deviceName")?.let { row.addProperty("deviceName", it) }
        info?.str("platform")?.let { row.addProperty("platform", it) }
        info?.str("appVersion")?.let { row.addProperty("appVersion", it) }
        online?.let { row.addProperty("online", it) }
    }

    fun deviceOffline(deviceId: String) {
        if (server.sockets.of(account).none { it.deviceId == deviceId }) devices[deviceId]?.addProperty("online", false)
    }

    /** A chat send: stored, acknowledged, then the agent's reply streams to the account's sockets in [mode]. */
    fun turn(mode: String, frame: JsonObject, from: WsConn?) {
        val key = frame.str("sessionKey") ?: "main"
        val msgId = frame.str("msgId")
        if (readOnly(mode)) {
            from?.send(obj("type" to "error", "code" to "SUBSCRIPTION_REQUIRED", "sessionKey" to key, "messageId" to msgId,
                "message" to "The hosted agent needs a subscription"))
            return
        }
        val text = frame.str("text").orEmpty()
        val attachments = frame.arrOrEmpty("attachments")
        val chat = chats(mode).getOrPut(key) { ChatSession(key) }
        val userRow = obj("id" to newId("msg-"), "role" to "user", "content" to text, "created_at" to nowIso(), "attachments" to attachments)
        chat.add(userRow)
        from?.send(obj("type" to "ack", "localId" to msgId, "serverId" to userRow.str("id"), "role" to "user",
            "targetDelivered" to true, "targetSessionKey" to key))
        server.sockets.of(account, mode).filter { it != from }.forEach {
            it.send(obj("type" to "user_message", "sessionKey" to key, "text" to text, "messageId" to userRow.str("id")))
        }
        val names = attachments.mapNotNull { (it as? JsonObject)?.str("filename") ?: (it as? JsonObject)?.str("url") }
        // A phone tool named in the message is called on the sending device before the agent answers.
        val tool = from?.let { conn -> deviceTools[conn.deviceId.orEmpty()] }?.mapNotNull { (it as? JsonObject)?.str("name") }
            ?.firstOrNull { it in text }
        thread(isDaemon = true, name = "stand-in-turn") {
            val used = if (tool != null && from != null) callTool(mode, chat.key, from, tool) else null
            stream(mode, chat, Agent.reply(text, names) + used.orEmpty())
        }
    }

    private val toolResults = ConcurrentHashMap<String, java.util.concurrent.CompletableFuture<JsonObject>>()

    fun toolResult(frame: JsonObject) { frame.str("callId")?.let { toolResults.remove(it)?.complete(frame) } }

    private fun callTool(mode: String, key: String, conn: WsConn, tool: String): String {
        fun emit(frame: JsonObject) = server.sockets.of(account, mode).forEach { it.send(frame) }
        val callId = newId("call-")
        val answer = java.util.concurrent.CompletableFuture<JsonObject>().also { toolResults[callId] = it }
        emit(obj("type" to "tool_event", "sessionKey" to key, "tool" to tool, "status" to "running", "params" to obj()))
        conn.send(obj("type" to "tool_call", "callId" to callId, "tool" to tool, "params" to obj()))
        val result = runCatching { answer.get(15, java.util.concurrent.TimeUnit.SECONDS) }.getOrNull()
        toolResults.remove(callId)
        val ok = result?.bool("success") == true
        val text = if (ok) result?.str("result").orEmpty() else result?.str("error") ?: "no answer"
        emit(obj("type" to "tool_event", "sessionKey" to key, "tool" to tool, "status" to if (ok) "done" else "error", "result" to text))
        return " $tool ${if (ok) "returned" else "failed"}: $text"
    }

    private fun stream(mode: String, chat: ChatSession, reply: String) {
        fun emit(frame: JsonObject) = server.sockets.of(account, mode).forEach { it.send(frame) }
        val key = chat.key
        emit(obj("type" to "pipeline_status", "sessionKey" to key, "status" to "thinking"))
        emit(obj("type" to "agent_thinking", "sessionKey" to key, "text" to "Reading the message"))
        for (piece in Agent.chunks(reply)) {
            emit(obj("type" to "agent_delta", "sessionKey" to key, "delta" to piece))
            Agent.pause()
        }
        val row = obj("id" to newId("msg-"), "role" to "assistant", "content" to reply, "created_at" to nowIso())
        chat.add(row)
        emit(obj("type" to "agent_message", "sessionKey" to key, "content" to reply, "messageId" to row.str("id")))
        emit(obj("type" to "pipeline_complete", "sessionKey" to key))
        if (server.sockets.of(account, mode).isEmpty()) {
            val count = unread.merge(mode, 1, Int::plus) ?: 1
            server.sockets.of(account).forEach {
                it.send(obj("type" to "cross_mode_notification", "fromMode" to mode, "unread" to count, "preview" to reply.take(80)))
            }
        }
    }

    fun config(mode: String): JsonObject = configs.getOrPut(mode) {
        obj("channels" to obj(), "notes" to "", "talk" to obj(),
            "agents" to obj("list" to listOf(obj("id" to "main", "identity" to obj("name" to "Main")))))
    }

    private val gatewaySkills = ConcurrentHashMap<String, ConcurrentHashMap<String, JsonObject>>()
    private fun skills(mode: String) = gatewaySkills.getOrPut(mode) { ConcurrentHashMap() }

    private fun agents(mode: String): JsonArray = config(mode).getAsJsonObject("agents").getAsJsonArray("list")

    /** The agent gateway's RPC methods, on this mode's config and sessions. */
    fun rpc(mode: String, method: String, params: JsonObject): JsonObject = when (method) {
        "agents.list" -> obj("agents" to agents(mode).deepCopy(), "defaultId" to "main")
        "agents.create" -> {
            val id = params.str("slug") ?: throw IllegalArgumentException("slug required")
            if (agents(mode).any { (it as JsonObject).str("id") == id }) throw IllegalArgumentException("Agent $id already exists")
            val agent = obj("id" to id, "identity" to obj("name" to (params.str("displayName") ?: id)),
                "personality" to params.str("personality"), "memory" to params.str("memory"))
            agents(mode).add(agent)
            obj("agent" to agent.deepCopy())
        }
        "agents.delete" -> {
            val id = params.str("agentId")
            agents(mode).removeAll { (it as JsonObject).str("id") == id && id != "main" }
            obj("ok" to true)
        }
        "models.list" -> obj("models" to listOf(obj("id" to Agent.MODEL, "name" to "Echo (stand-in)")))
        "sessions.list" -> obj("sessions" to chats(mode).values.map { obj("key" to it.key, "model" to it.model) },
            "defaults" to obj("model" to Agent.MODEL))
        "sessions.patch" -> {
            val chat = chats(mode).getOrPut(params.str("key") ?: "main") { ChatSession(params.str("key") ?: "main") }
            params.str("model")?.let { chat.model = it }
            obj("ok" to true, "key" to chat.key, "model" to chat.model)
        }
        "config.get" -> config(mode).deepCopy()
        "config.patch" -> deepMerge(config(mode), params.objOrNull("patch") ?: params.objOrNull("config") ?: params).deepCopy()
        "status" -> obj("healthy" to true)
        // Skills installed on the gateway: kept as the app names them (nothing is fetched).
        "skills.status" -> obj("skills" to skills(mode).values.toList())
        "skills.install" -> {
            val name = params.str("name") ?: throw IllegalArgumentException("name required")
            skills(mode)[name] = obj("name" to name, "description" to "", "source" to "github", "bundled" to false, "repo" to params.str("repo"))
            obj("ok" to true)
        }
        "skills.delete" -> { skills(mode).remove(params.str("name")) ?: throw IllegalArgumentException("No such skill"); obj("ok" to true) }
        else -> throw IllegalArgumentException("Unknown method $method")
    }

    private fun deepMerge(into: JsonObject, from: JsonObject): JsonObject = into.apply {
        for ((k, v) in from.entrySet()) {
            val old = get(k)
            if (old is JsonObject && v is JsonObject) deepMerge(old, v) else add(k, v.deepCopy())
        }
    }

    /** Cron jobs run the job's message as a turn in its session when asked to run. */
    fun cron(mode: String, frame: JsonObject): JsonObject {
        val action = frame.str("action").orEmpty()
        fun result(vararg extra: Pair<String, Any?>) = obj("type" to "cron_result", "action" to action, *extra)
        fun job(): JsonObject? = cronJobs.firstOrNull { it.str("id") == frame.str("jobId") }
        return when (action) {
            "list" -> result("jobs" to cronJobs.map { it.deepCopy() })
            "runs" -> result("runs" to cronRuns.filter { it.str("jobId") == frame.str("jobId") })
            "all_runs" -> result("runs" to cronRuns.toList())
            "add" -> {
                val job = (frame.objOrNull("job") ?: JsonObject()).deepCopy()
                job.addProperty("id", newId("cron-"))
                job.addProperty("enabled", true)
                job.addProperty("createdAtMs", nowMs())
                job.addProperty("updatedAtMs", nowMs())
                cronJobs += job
                result("job" to job)
            }
            "remove" -> { cronJobs.removeAll { it.str("id") == frame.str("jobId") }; result() }
            "toggle" -> job()?.let {
                it.addProperty("enabled", frame.bool("enabled") ?: false)
                it.addProperty("updatedAtMs", nowMs())
                result()
            } ?: obj("type" to "cron_result", "action" to "error", "error" to "No such job")
            "run" -> job()?.let { job ->
                val message = job.objOrNull("payload")?.str("message") ?: job.str("message").orEmpty()
                val target = job.str("sessionTarget")?.takeIf { it != "isolated" } ?: "cron:${job.str("id")}"
                val started = nowMs()
                turn(mode, obj("sessionKey" to target, "text" to message), null)
                cronRuns += obj("id" to newId("run-"), "jobId" to job.str("id"), "jobName" to job.str("name"), "ts" to started,
                    "runAt" to started, "status" to "ok", "summary" to Agent.reply(message), "durationMs" to nowMs() - started,
                    "model" to Agent.MODEL)
                job.add("state", obj("lastRunAtMs" to started, "lastRunStatus" to "ok", "lastDurationMs" to nowMs() - started))
                if (job.bool("deleteAfterRun") == true) cronJobs.remove(job)
                result()
            } ?: obj("type" to "cron_result", "action" to "error", "error" to "No such job")
            else -> obj("type" to "cron_result", "action" to "error", "error" to "Unknown action $action")
        }
    }
}

class CloudState(private val server: StandInServer) {
    private val users = ConcurrentHashMap<String, UserCloud>()
    fun of(account: Account): UserCloud = users.getOrPut(account.id) { UserCloud(server, account) }
}

/** Billing answers unpaid: every account is on the free plan and checkout never completes. */
object Billing {
    fun entitled(account: Account) = account.plan in PAID_PLANS && account.planStatus in setOf("active", "past_due")

    private val PAID_PLANS = setOf("plus_monthly", "plus_yearly", "pro_plus_monthly", "pro_plus_yearly", "free_year", "kickstarter")

    fun subscription(account: Account) = obj(
        "plan" to account.plan, "status" to account.planStatus, "canSubscribe" to !entitled(account),
        "cancelAtPeriodEnd" to false, "hasStripeSubscription" to false, "observedAt" to nowIso(),
        "access" to obj("state" to if (entitled(account)) "active" else "inactive", "plan" to account.plan),
    )
}

fun cloudRoutes(server: StandInServer) = Routes().apply {
    fun Call.user(): UserCloud = server.user(this)
    fun Call.mode() = query["connectionMode"] ?: "cloud"

    // ---- chat ----
    get("/api/v1/chat/sessions") { call -> ok("sessions" to call.user().sessionList(call.mode())) }
    delete("/api/v1/chat/sessions/{key}") { call -> call.user().chats(call.mode()).remove(call.params[0]); ok() }
    get("/api/v1/chat/history") { call ->
        val key = call.query["sessionKey"] ?: "main"
        val rows = call.user().chat(call.mode(), key)?.messages?.toList().orEmpty()
        val before = call.query["before"]?.let { b -> rows.indexOfFirst { it.str("id") == b } } ?: rows.size
        if (before < 0) throw HttpError(400, "cursor_unavailable")
        val limit = call.query["limit"]?.toIntOrNull() ?: 50
        val page = rows.subList(maxOf(0, before - limit), before)
        val hasMore = before - limit > 0
        ok("sessionKey" to key, "connectionMode" to call.mode(), "messages" to page,
            "hasMore" to hasMore, "cursor" to if (hasMore) page.first().str("id") else null)
    }
    post("/api/v1/input/text") { call ->
        val user = call.user()
        if (user.readOnly("cloud")) throw HttpError(402, "SUBSCRIPTION_REQUIRED")
        val text = call.json.str("content") ?: call.json.str("text").orEmpty()
        user.turn("cloud", obj("sessionKey" to (call.json.str("session_key") ?: "main"), "text" to text), null)
        ok("accepted" to true)
    }

    // ---- relay instances and the gateway ----
    get("/api/v1/instances/me") { call ->
        val user = call.user()
        val instance = user.instance("myopenclaw") ?: throw HttpError(404, "no_instance")
        reply(instance)
    }
    post("/api/v1/instances/me/ensure-relay") { call ->
        val (instance, created) = call.user().ensureInstance()
        ok("id" to instance.str("instanceId"), "subdomain" to instance.str("subdomain"), "token" to instance.str("token"),
            "relayToken" to instance.str("token"), "wsUrl" to instance.str("wsUrl"), "relayConnected" to true, "created" to created)
    }
    // A pairing code the stand-in computer's OpenClaw showed for this account binds its relay.
    post("/api/v1/pairing/bind") { call ->
        val user = call.user()
        if (!server.auth.takePairingCode(user.account, call.json.str("code").orEmpty())) throw HttpError(400, "invalid_code")
        val (instance, _) = user.ensureInstance()
        ok("ok" to true, "wsUrl" to instance.str("wsUrl"), "token" to instance.str("token"), "subdomain" to instance.str("subdomain"))
    }
    post("/api/v1/instances/me/restart") { call -> call.user().instance("myopenclaw") ?: throw HttpError(404, "no_instance"); ok() }
    post("/api/v1/unbind/{mode}") { call ->
        val user = call.user()
        val mode = call.params[0]
        if (mode == "cloud") throw HttpError(400, "cannot_unbind_cloud")
        // A coding agent's mode unbinds its bridge on the computer; the others remove the relay.
        val removed = if (mode in Computers.ENGINES) {
            user.bridge(mode).let { b -> b.active?.also { b.active = null; b.presence.add(obj("removed" to true)) } } ?: throw HttpError(404, "no_bridge")
        } else {
            user.removeInstance() ?: throw HttpError(404, "no_instance")
        }
        val purgeAfter = java.time.Instant.now().plusSeconds(7 * 86400).toString()
        user.docs["unbind:$mode"] = obj("mode" to mode, "instanceRef" to (removed.str("instanceId") ?: removed.str("bridgeId")), "unboundAt" to nowIso(), "purgeAfter" to purgeAfter)
        ok("purgeAfter" to purgeAfter)
    }
    get("/api/v1/unbind/pending") { call ->
        ok("pending" to call.user().docs.filterKeys { it.startsWith("unbind:") }.values.toList())
    }
    post("/api/v1/gateway/rpc") { call ->
        val result = runCatching {
            call.user().rpc(call.mode(), call.json.str("method").orEmpty(), call.json.objOrNull("params") ?: JsonObject())
        }
        result.fold({ ok("payload" to it) }, { ok("error" to (it.message ?: "rpc failed")) })
    }

    // ---- billing (unpaid) ----
    get("/api/v1/billing/subscription") { call -> reply(Billing.subscription(call.user().account)) }
    get("/api/v1/billing/usage") { call ->
        val user = call.user()
        val answers = user.availableModes().flatMap { mode -> user.chats(mode).values.flatMap { c -> c.messages.filter { it.str("role") == "assistant" } } }
        // The 5-hour window opens at the first answer of the last five hours; each answer costs its length in
        // characters, of an allowance of 2,000 per window.
        val since = Instant.now().minus(Duration.ofHours(5))
        val inWindow = answers.filter { it.str("created_at")?.let(Instant::parse)?.isAfter(since) == true }
        val opened = inWindow.minOfOrNull { Instant.parse(it.str("created_at")) }
        val cost = inWindow.sumOf { it.str("content").orEmpty().length }
        ok("updatedAt" to nowIso(), "monthly" to obj("usagePercent" to minOf(100, answers.size)),
            "window" to obj("usagePercent" to minOf(100, (cost * 100 + 1_999) / 2_000), "active" to (opened != null),
                "refreshAt" to opened?.plus(Duration.ofHours(5))?.toString()))
    }
    post("/api/v1/billing/checkout") { call ->
        val plan = call.json.str("plan") ?: throw HttpError(400, "plan_required")
        ok("url" to "${server.baseUrl}/billing/checkout?plan=$plan&account=${call.user().account.id}")
    }
    post("/api/v1/billing/portal") { call -> ok("url" to "${server.baseUrl}/billing/portal?account=${call.user().account.id}") }
    // A plan granted to the account arrives once: the oldest unconsumed arrival is pending until consumed.
    get("/api/v1/billing/membership-arrivals") { call ->
        val user = call.user()
        ok("pending" to user.arrivals.firstOrNull(), "history" to user.arrivalHistory.reversed())
    }
    post("/api/v1/billing/membership-arrivals/{id}/consume") { call ->
        val user = call.user()
        ok("arrival" to user.arrivals.firstOrNull { it.str("id") == call.params[0] }?.also { user.arrivals.remove(it); user.arrivalHistory += it })
    }
    get("/billing/checkout") { _ -> Reply.Bytes(200, "text/plain", "Checkout is not available here: nothing is charged.".toByteArray()) }

    // ---- push ----
    post("/api/v1/push/token") { call ->
        val token = call.json.str("token") ?: throw HttpError(400, "token_required")
        call.user().pushTokens[token] = call.json.deepCopy()
        ok()
    }
    delete("/api/v1/push/token") { call -> call.user().pushTokens.remove(call.json.str("token")); ok() }
    // Narrowed to the session asked: each of source, sessionId and sourceDeviceId that the query gives.
    get("/api/v1/push/events") { call ->
        ok("events" to call.user().pushEvents.filter { event ->
            listOf("source", "sessionId", "sourceDeviceId").all { call.query[it] == null || event.str(it) == call.query[it] }
        })
    }
    get("/api/v1/push/events/{id}") { call ->
        reply(call.user().pushEvents.firstOrNull { it.str("eventId") == call.params[0] } ?: throw HttpError(404, "not_found"))
    }
    post("/api/v1/push/read") { call ->
        val ids = call.json.arrOrEmpty("eventIds").map { it.asString }.toSet()
        call.user().pushEvents.filter { it.str("eventId") in ids }.forEach { it.addProperty("read", true) }
        ok()
    }
    post("/api/v1/push/deliveries/{id}/settle") { call -> call.user(); ok() }
    // A device's selection is kept unless an older revision than the kept one comes; the answer says which.
    put("/api/v1/push/selected-session") { call ->
        val key = "push:selected:${call.json.str("deviceId")}"
        val kept = (call.user().docs[key] as? JsonObject)?.long("revision") ?: 0
        val revision = call.json.long("revision") ?: 0
        if (revision >= kept) call.user().docs[key] = call.json
        ok("accepted" to (revision >= kept), "revision" to maxOf(revision, kept))
    }
    post("/api/v1/push/visibility") { call -> call.user().docs["push:visibility:${call.deviceId}"] = call.json; ok() }

    // ---- app version: compared with the releases the server knows ----
    fun version(call: Call): Reply {
        val asked = call.query["version"] ?: call.query["app_version"] ?: "0"
        fun parts(v: String) = v.split('.').map { it.toIntOrNull() ?: 0 }
        fun older(a: String, b: String) = parts(a).zip(parts(b)).firstOrNull { it.first != it.second }?.let { it.first < it.second }
            ?: (parts(a).size < parts(b).size)
        val type = when {
            older(asked, server.minimumApp) -> "required"
            older(asked, server.latestApp) -> "recommended"
            else -> "none"
        }
        val prompt = obj("en" to obj("title" to "Version ${server.latestApp} is available", "items" to listOf<String>(), "cta" to "Update"),
            "zh" to obj("title" to "${server.latestApp} 版本已发布", "items" to listOf<String>(), "cta" to "更新"))
        return ok("app" to obj("update_type" to type, "latest" to server.latestApp, "minimum" to server.minimumApp,
            "prompt" to if (type == "none") null else prompt))
    }
    get("/api/v1/app/version") { call -> version(call) }
    get("/api/v1/version-check") { call -> version(call) }

    // ---- Play: the spoken summary, a plain digest of the question and reply the app sends ----
    post("/api/v1/play") { call ->
        call.user()
        val context = runCatching { com.google.gson.JsonParser.parseString(call.json.str("context")).asJsonObject }.getOrNull()
            ?: throw HttpError(400, "context_required")
        val question = context.str("userQuestion").orEmpty().trim()
        val reply = context.str("assistantReply").orEmpty().trim()
        ok("content" to when {
            question.isEmpty() -> "There is no conversation to summarize yet."
            context.bool("replyAvailable") != true || reply.isEmpty() -> "You asked: $question. There is no reply yet."
            else -> "You asked: $question. The answer: ${reply.take(300)}"
        })
    }

    // ---- dictionary ----
    fun UserCloud.dictionary(): JsonObject =
        docs.getOrPut("dictionary") { obj("words" to JsonArray(), "version" to 0, "limit" to 200, "aliases" to obj()) } as JsonObject
    get("/api/v1/dictionary") { call -> reply(call.user().dictionary()) }
    put("/api/v1/dictionary") { call ->
        val dict = call.user().dictionary()
        synchronized(dict) {
            if ((call.json.long("version") ?: -1) != dict.long("version")) throw HttpError(409, dict.deepCopy())
            dict.add("words", call.json.arrOrEmpty("words"))
            dict.add("aliases", call.json.objOrNull("aliases") ?: obj())
            dict.addProperty("version", (dict.long("version") ?: 0) + 1)
        }
        reply(dict)
    }
    post("/api/v1/dictionary") { call ->
        val dict = call.user().dictionary()
        val word = call.json.str("word")?.trim() ?: throw HttpError(400, "word_required")
        synchronized(dict) {
            val words = dict.arrOrEmpty("words")
            if (words.none { it.asString == word }) words.add(word)
            dict.add("words", words)
            dict.addProperty("version", (dict.long("version") ?: 0) + 1)
        }
        reply(dict)
    }
    delete("/api/v1/dictionary/{word}") { call ->
        val dict = call.user().dictionary()
        synchronized(dict) {
            dict.arrOrEmpty("words").removeAll { it.asString == call.params[0] }
            dict.addProperty("version", (dict.long("version") ?: 0) + 1)
        }
        reply(dict)
    }

    // ---- signed-in devices and the control device ----
    get("/api/v1/devices/sessions") { call ->
        val user = call.user()
        val control = user.control.str("currentControlDeviceId")
        // A computer signed out (revoked) is no longer listed.
        val rows = (user.devices.values + Computers.rows().filter { it.str("deviceId") !in user.remote.revoked }).map { it.deepCopy().apply { addProperty("isCurrentControlDevice", it.str("deviceId") == control) } }
        ok("devices" to rows, "preference" to user.control)
    }
    put("/api/v1/devices/control") { call ->
        val user = call.user()
        synchronized(user) {
            val revision = user.control.long("revision") ?: 0
            if (call.json.long("expectedRevision") != revision) throw HttpError(409, obj("error" to "revision_conflict", "preference" to user.control))
            user.control = obj("currentControlDeviceId" to call.json.str("deviceId"), "revision" to revision + 1, "updatedAt" to nowIso())
        }
        ok("preference" to user.control)
    }
    post("/api/v1/devices/sessions/{id}/revoke") { call ->
        val user = call.user()
        // Revoking the computer signs it out of the account: it leaves the devices and the remote hosts.
        if (call.params[0] == Computers.ID && Computers.ID !in user.remote.revoked) {
            user.remote.revoked += Computers.ID
            return@post ok()
        }
        val row = user.devices[call.params[0]] ?: throw HttpError(404, "not_found")
        row.addProperty("revokedAt", nowIso())
        row.addProperty("online", false)
        server.sockets.kick(user.account, call.params[0], "kicked")
        ok()
    }
    post("/api/v1/devices/sessions/me/leave") { call ->
        val user = call.user()
        call.deviceId?.let { user.devices.remove(it) }
        ok()
    }

    // ---- account: password, second factor status and recovery codes, security events, stats ----
    post("/api/v1/account/change-password") { call ->
        val account = call.user().account
        account.password = call.json.str("newPassword")?.takeIf { it.length >= 6 } ?: throw HttpError(422, "weak_password")
        if ("email" !in account.providers) account.providers += "email"
        account.userMetadata.addProperty("has_app_password", true)
        ok()
    }
    get("/api/v1/account/mfa/status") { call ->
        val user = call.user()
        val verified = user.account.factors.filter { it.verified }
        ok("totp" to obj("enrolled" to verified.isNotEmpty(), "factors" to verified.map { obj("id" to it.id, "friendlyName" to it.friendlyName) }),
            "recoveryCodes" to obj("remaining" to user.recoveryCodes.size))
    }
    post("/api/v1/account/mfa/recovery-codes") { call ->
        val user = call.user()
        if (user.account.factors.none { it.verified }) throw HttpError(409, "mfa_not_enrolled")
        val codes = List(10) { (1..10).map { "abcdefghjkmnpqrstuvwxyz23456789".random() }.joinToString("") }
        user.recoveryCodes.clear()
        user.recoveryCodes += codes
        ok("codes" to codes)
    }
    fun UserCloud.turnOffSecondFactor(): Int {
        account.factors.clear()
        recoveryCodes.clear()
        return 0
    }
    post("/api/v1/account/mfa/disable") { call -> ok("computersTurnedOff" to call.user().turnOffSecondFactor()) }
    post("/api/v1/account/mfa/recover") { call ->
        val user = call.user()
        if (!user.recoveryCodes.remove(call.json.str("code")?.trim()?.lowercase())) throw HttpError(400, "invalid_code")
        ok("computersTurnedOff" to user.turnOffSecondFactor())
    }
    get("/api/v1/account/security-events") { call -> ok("events" to call.user().securityEvents.sortedByDescending { it.long("at") }) }
    post("/api/v1/account/security-events/{id}/verdict") { call ->
        val user = call.user()
        val event = user.securityEvents.firstOrNull { it.str("id") == call.params[0] } ?: throw HttpError(404, "not_found")
        val verdict = call.json.str("verdict") ?: throw HttpError(400, "verdict_required")
        event.addProperty("verdict", verdict)
        val deviceId = event.objOrNull("device")?.str("deviceId")
        val removed = verdict == "not_me" && deviceId != null && user.devices[deviceId]?.let {
            it.addProperty("revokedAt", nowIso())
            server.sockets.kick(user.account, deviceId, "kicked")
            true
        } == true
        ok("removed" to removed, "stopped" to if (removed) obj("complete" to true,
            "confirmations" to listOf(obj("deviceId" to deviceId, "state" to "stopped"))) else null)
    }
    get("/api/v1/account/stats") { call ->
        val user = call.user()
        // Activity by day, from the account's own messages and voice clips.
        val sent = user.availableModes().flatMap { user.chats(it).values }.flatMap { c -> c.messages.filter { it.str("role") == "user" } }
            .mapNotNull { it.str("created_at")?.take(10) }
        val coding = user.bridges.values.flatMap { b -> b.sessions.values.flatMap { s -> s.entries.filter { it.str("kind") in setOf("user_text", "user") } }.map { b.engine to (it.str("timestamp") ?: nowIso()).take(10) } }
        val clips = user.voiceClips.values.map { (it.str("recordedAt") ?: nowIso()).take(10) to it.str("transcript").orEmpty() }
        val voice = clips.map { it.second }
        val days = (sent + coding.map { it.second } + clips.map { it.first }).toSortedSet()
        ok("heatmap" to days.map { day ->
                val turns = coding.count { it.second == day }
                obj("day" to day, "voiceChars" to clips.filter { it.first == day }.sumOf { it.second.length }, "codingTurns" to turns, "level" to minOf(4, turns + sent.count { it == day }),
                    "ccTurns" to coding.count { it == "cc" to day }, "codexTurns" to coding.count { it == "codex" to day },
                    "grokTurns" to coding.count { it == "grok" to day }, "cursorTurns" to coding.count { it == "cursor" to day })
            },
            "voice" to obj("totalChars" to voice.sumOf { it.length }, "totalWords" to voice.sumOf { it.split(Regex("\\s+")).count(String::isNotBlank) },
                "totalCount" to voice.size, "monthChars" to voice.sumOf { it.length }, "bleShare" to 0.0, "savedMinutes" to 0, "savedSeconds" to 0, "streakDays" to 0),
            "usage" to obj("activeDays" to days.size, "currentStreak" to 0, "monthActiveDays" to days.size),
            "coding" to obj("activeDays" to coding.map { it.second }.toSet().size, "sessions" to user.bridges.values.sumOf { it.sessions.size },
                "longestStreak" to 0, "currentStreak" to 0, "ccShare" to if (coding.isEmpty()) 0.0 else coding.count { it.first == "cc" } / coding.size.toDouble(),
                "topModel" to if (coding.isEmpty()) null else Agent.MODEL),
            "level" to obj("current" to 1 + days.size / 7, "progress" to (days.size % 7) / 7.0))
    }
    get("/api/v1/account/export") { call ->
        val user = call.user()
        ok("user" to server.auth.userJson(user.account), "chats" to user.availableModes().associateWith { m -> user.chats(m).values.map { it.json().apply { add("messages", arr(it.messages)) } } },
            "voiceClips" to user.voiceClips.values.toList(), "dictionary" to user.docs["dictionary"])
    }
    delete("/api/v1/auth/account") { call ->
        val session = server.auth.session(call.bearer())
        server.auth.deleteAccount(session.account)
        server.sockets.of(session.account).forEach { it.close(4011, "account_deleted") }
        ok()
    }

    // ---- support ----
    get("/api/v1/support/user-feedback/status") { call ->
        ok("nextAllowedAt" to (call.user().docs["feedback:last"]?.asJsonObject?.long("at")?.plus(60_000) ?: 0L))
    }
    post("/api/v1/support/user-feedback") { call ->
        val user = call.user()
        val last = user.docs["feedback:last"]?.asJsonObject?.long("at") ?: 0L
        if (nowMs() - last < 60_000) return@post Reply.Json(429, obj("error" to "rate_limited", "nextAllowedAt" to last + 60_000))
        user.docs["feedback:last"] = obj("at" to nowMs(), "feedback" to call.json)
        ok("ok" to true, "reportId" to newId("fb-"), "nextAllowedAt" to nowMs() + 60_000)
    }
    post("/api/v1/support/appeal") { call ->
        val ticket = newId("appeal-")
        call.user().docs["appeal:$ticket"] = call.json
        ok("ticketId" to ticket, "status" to "submitted")
    }

    // ---- settings the app writes and reads back ----
    get("/api/v1/skills/device-preferences") { call ->
        val mode = call.query["mode"]
        ok("preferences" to call.user().skillPrefs.values.filter { mode == null || it.str("mode") == mode })
    }
    put("/api/v1/skills/device-preferences") { call ->
        val user = call.user()
        call.json.arrOrEmpty("preferences").map { it.asJsonObject }.forEach { user.skillPrefs["${it.str("mode")}:${it.str("skillId")}"] = it }
        ok()
    }
    get("/api/v1/device-skills") { call -> ok("preferences" to call.user().deviceSkills.map { (id, on) -> obj("skillId" to id, "enabled" to on) }) }
    put("/api/v1/device-skills") { call ->
        val user = call.user()
        call.json.arrOrEmpty("updates").map { it.asJsonObject }.forEach { user.deviceSkills[it.str("skillId")!!] = it.bool("enabled") ?: false }
        ok()
    }
    get("/api/v1/e2e/policy") { call -> reply(call.user().e2ePolicy) }
    put("/api/v1/e2e/policy") { call ->
        val user = call.user()
        val revision = (user.e2ePolicy.long("revision") ?: 0) + 1
        user.e2ePolicy = obj("enabled" to (call.json.bool("enabled") ?: false), "revision" to revision, "confirmed" to true, "pendingEngines" to listOf<String>())
        reply(user.e2ePolicy)
    }

    // ---- hardware devices (ring, pendant) and accessories ----
    get("/api/v1/devices/me") { call -> ok("devices" to call.user().hardware.values.toList()) }
    post("/api/v1/devices/bind-intents") { call ->
        val user = call.user()
        val intent = obj("intentId" to newId("intent-"), "hardwareId" to call.json.str("hardwareId"), "pairingNonce" to call.json.str("pairingNonce"))
        user.docs["bind:${intent.str("intentId")}"] = intent
        reply(intent)
    }
    post("/api/v1/devices/bind") { call ->
        val user = call.user()
        val intent = user.docs.remove("bind:${call.json.str("intentId")}")?.asJsonObject
        if (intent == null || intent.str("hardwareId") != call.json.str("hardwareId") || intent.str("pairingNonce") != call.json.str("pairingNonce")) {
            throw HttpError(409, "intent_mismatch")
        }
        val hw = call.json.str("hardwareId")!!
        val device = obj("id" to newId("dev-"), "serialNumber" to hw, "hardwareId" to hw, "deviceName" to call.json.str("deviceName"),
            "status" to "active", "activatedAt" to nowIso(), "holder" to obj("phoneDeviceId" to call.deviceId, "label" to "phone", "isThisPhone" to true))
        user.hardware[hw] = device
        ok("device" to device, "deviceId" to device.str("id"), "ok" to true)
    }
    post("/api/v1/devices/activate") { call ->
        val user = call.user()
        val key = call.json.str("activationKey") ?: throw HttpError(400, "activation_key_required")
        val device = obj("id" to newId("dev-"), "serialNumber" to key, "bleDeviceId" to call.json.str("bleDeviceId"), "status" to "active", "activatedAt" to nowIso())
        user.hardware[key] = device
        ok("device" to device, "ok" to true)
    }
    fun Call.hardware(user: UserCloud) = user.hardware[params[0]] ?: user.hardware.values.firstOrNull { it.str("id") == params[0] } ?: throw HttpError(404, "device_not_found")
    post("/api/v1/devices/{hw}/presence") { call ->
        val user = call.user()
        val device = call.hardware(user)
        val holder = device.objOrNull("holder")
        if (holder == null || holder.str("phoneDeviceId") == call.deviceId) {
            device.add("holder", obj("phoneDeviceId" to call.deviceId, "label" to "phone", "isThisPhone" to true))
        }
        val still = device.objOrNull("holder")?.str("phoneDeviceId") == call.deviceId
        ok("holder" to device.objOrNull("holder")?.deepCopy()?.apply { addProperty("isThisPhone", still) }, "stillHolder" to still, "releaseRequested" to false)
    }
    post("/api/v1/devices/{hw}/takeover") { call ->
        val user = call.user()
        val device = call.hardware(user)
        val previous = device.objOrNull("holder")
        device.add("holder", obj("phoneDeviceId" to call.deviceId, "label" to "phone", "isThisPhone" to true))
        ok("currentHolder" to device.objOrNull("holder"), "holderOnline" to (previous?.str("phoneDeviceId")?.let { user.devices[it]?.bool("online") } ?: false))
    }
    delete("/api/v1/devices/{hw}/presence") { call ->
        val device = call.hardware(call.user())
        val released = device.objOrNull("holder")?.str("phoneDeviceId") == call.deviceId
        if (released) device.remove("holder")
        ok("released" to released)
    }
    delete("/api/v1/devices/{hw}") { call -> val user = call.user(); user.hardware.values.remove(call.hardware(user)); ok() }
    get("/api/v1/device-accessories") { call -> ok("accessories" to call.user().accessories.values.toList()) }
    put("/api/v1/device-accessories/{key}") { call ->
        val user = call.user()
        val key = call.params[0]
        val clash = user.accessories.values.firstOrNull { it.str("instanceKey") != key && it.str("deviceId") == call.json.str("deviceId") }
        if (clash != null && call.json.str("collisionPolicy") != "replace") throw HttpError(409, obj("error" to "collision", "existing" to clash))
        clash?.let { user.accessories.remove(it.str("instanceKey")) }
        val record = call.json.deepCopy().apply { addProperty("instanceKey", key); remove("collisionPolicy") }
        user.accessories[key] = record
        ok("accessory" to record)
    }
    delete("/api/v1/device-accessories/{key}") { call -> call.user().accessories.remove(call.params[0]); ok() }
    get("/api/v1/ring/preorder/status") { call -> ok("registered" to (call.user().docs["ring:preorder"] != null)) }
    post("/api/v1/ring/preorder") { call ->
        val user = call.user()
        val already = user.docs.putIfAbsent("ring:preorder", call.json) != null
        ok("already" to already, "email" to user.account.email)
    }

    // ---- per-computer agent display settings ----
    fun UserCloud.display(deviceId: String): JsonObject = docs.getOrPut("display:$deviceId") {
        obj("deviceId" to deviceId, "revision" to 0, "preferences" to obj("order" to listOf("claude", "codex", "cursor", "grok"),
            "hidden" to listOf<String>(), "displayMode" to "icons", "sortMode" to "custom", "showUsage" to true))
    } as JsonObject
    get("/api/v1/devices/{id}/agent-display") { call -> ok("snapshot" to call.user().display(call.params[0])) }
    put("/api/v1/devices/{id}/agent-display") { call ->
        val user = call.user()
        val current = user.display(call.params[0])
        synchronized(current) {
            if (call.json.long("expectedRevision") != current.long("revision")) throw HttpError(409, obj("error" to "revision_conflict", "snapshot" to current))
            current.add("preferences", call.json.objOrNull("preferences") ?: throw HttpError(400, "preferences_required"))
            current.addProperty("revision", (current.long("revision") ?: 0) + 1)
            current.addProperty("mutationId", call.json.str("mutationId"))
        }
        ok("snapshot" to current)
    }

    // ---- the phone's link to the computers (the Computer agent's access) ----
    fun UserCloud.link(deviceId: String): JsonObject = docs.getOrPut("link:$deviceId") {
        obj("deviceId" to deviceId, "enabled" to true, "revision" to 0, "updatedAt" to nowMs() / 1000.0, "access" to "full")
    } as JsonObject
    get("/api/v1/computer-link/computers") { call ->
        val user = call.user()
        ok("computers" to Computers.rows().map { c ->
            val link = user.link(c.str("deviceId")!!)
            obj("deviceId" to c.str("deviceId"), "name" to c.str("deviceName"), "platform" to c.str("platform"),
                "link" to link.deepCopy().apply { addProperty("supported", true) })
        })
    }
    put("/api/v1/computer-link/settings/{id}") { call ->
        val link = call.user().link(call.params[0])
        synchronized(link) {
            if (call.json.long("expectedRevision") != link.long("revision")) throw HttpError(409, obj("error" to "revision_conflict", "setting" to link))
            link.addProperty("enabled", call.json.bool("enabled") ?: false)
            link.addProperty("access", call.json.str("access") ?: if (call.json.bool("enabled") == true) "full" else "off")
            link.addProperty("revision", (link.long("revision") ?: 0) + 1)
            link.addProperty("updatedAt", nowMs() / 1000.0)
        }
        ok("setting" to link)
    }
    post("/api/v1/computer-link/stop-all") { call ->
        val user = call.user()
        val confirmations = Computers.rows().map { c ->
            if (call.json.bool("disable") == true) user.link(c.str("deviceId")!!).apply { addProperty("enabled", false); addProperty("access", "off") }
            // The stand-in computer is online and stops at once, so it confirms.
            obj("deviceId" to c.str("deviceId"), "state" to "confirmed")
        }
        ok("confirmations" to confirmations)
    }
    // The activity: each link task the agents handed to the computer, newest first, paged by its start time.
    get("/api/v1/computer-link/activity") { call ->
        val user = call.user()
        fun JsonObject.ms(key: String) = get(key)?.takeIf { it.isJsonPrimitive }?.asLong
        val before = call.query["before"]?.toLongOrNull() ?: Long.MAX_VALUE
        val limit = call.query["limit"]?.toIntOrNull() ?: 50
        val items = user.docs.filterKeys { it.startsWith("link-task:") }.values.map { it.asJsonObject }.map { task ->
            val ended = task.ms("endedAt")
            obj("id" to task.str("linkTaskId"), "startedAt" to task.ms("createdAt"), "endedAt" to ended,
                "state" to if (ended == null) "active" else "ended", "source" to task.objOrNull("source"), "target" to task.objOrNull("target"),
                "initiator" to "quanemex", "kind" to "delegate")
        }.filter { (it.long("startedAt") ?: 0) < before }.sortedByDescending { it.long("startedAt") }
        val page = items.take(limit)
        ok("items" to page, "nextBefore" to if (items.size > limit) page.last().long("startedAt") else null)
    }

    // ---- the quick console: the results of the agents' turns on the computers ----
    get("/api/v1/quick-console") { call ->
        val user = call.user()
        val device = call.query["deviceId"] ?: Computers.ID
        val acked = user.docs["console:acked"]?.asJsonArray?.map { it.asString }?.toSet().orEmpty()
        val entries = user.bridges.values.flatMap { b ->
            b.sessions.values.flatMap { s ->
                s.entries.filter { it.str("kind") in setOf("assistant_text", "text") }.map { e ->
                    val at = runCatching { java.time.Instant.parse(e.str("timestamp") ?: s.updatedAt).toEpochMilli() }.getOrDefault(nowMs())
                    obj("id" to (e.str("uuid") ?: e.str("id")), "kind" to "result", "state" to if ((e.str("uuid") ?: e.str("id")) in acked) "acknowledged" else "unread",
                        "occurredAt" to at, "work" to obj("id" to "${b.engine}:${s.key}", "source" to b.engine, "sourceDeviceId" to device,
                            "sessionId" to s.key, "turnId" to (e.str("uuid") ?: e.str("id")), "origin" to "phone", "execution" to "computer",
                            "followed" to (user.docs["console:follow:${b.engine}:${s.key}"]?.asBoolean ?: false), "observedAt" to at))
                }
            }
        }.sortedByDescending { it.long("occurredAt") }
        ok("deviceId" to device, "counts" to obj("running" to user.bridges.values.sumOf { b -> b.sessions.values.count { it.status == "running" } },
                "pending" to entries.count { it.str("state") == "unread" }),
            "entries" to entries, "works" to entries.map { it.getAsJsonObject("work") }.distinctBy { it.str("id") },
            "nextCursor" to null, "observation" to "${server.epoch}:${entries.size}")
    }
    post("/api/v1/quick-console/acknowledge") { call ->
        val user = call.user()
        val acked = (user.docs["console:acked"] as? com.google.gson.JsonArray) ?: com.google.gson.JsonArray()
        call.json.arrOrEmpty("ids").forEach { acked.add(it) }
        user.docs["console:acked"] = acked
        ok()
    }
    put("/api/v1/quick-console/works/{work}/follow") { call ->
        call.user().docs["console:follow:${call.params[0]}"] = com.google.gson.JsonPrimitive(call.json.bool("followed") ?: false)
        ok()
    }

    // ---- scheduled AI tasks (made by the hosted agent) and connected apps ----
    get("/api/v1/quanemex-ai/tasks") { call -> ok("tasks" to call.user().tasks.values.toList()) }
    patch("/api/v1/quanemex-ai/tasks/{id}") { call ->
        val task = call.user().tasks[call.params[0]] ?: throw HttpError(404, "not_found")
        call.json.bool("enabled")?.let { task.addProperty("enabled", it) }
        ok("task" to task)
    }
    delete("/api/v1/quanemex-ai/tasks/{id}") { call -> call.user().tasks.remove(call.params[0]) ?: throw HttpError(404, "not_found"); ok() }

    // ---- end-to-end keys: the phones' public keys, wrapped session keys and support grants ----
    val engines = "{engine}"
    fun UserCloud.keys(engine: String): ConcurrentHashMap<String, JsonObject> = e2eKeys.getOrPut(engine) { ConcurrentHashMap() }
    post("/api/v1/$engines/device-keys") { call ->
        val keys = call.user().keys(call.params[0])
        val id = call.json.str("deviceId") ?: throw HttpError(400, "device_id_required")
        keys[id] = call.json.deepCopy().apply { addProperty("createdAt", nowIso()) }
        ok("ok" to true, "revision" to keys.size)
    }
    get("/api/v1/$engines/device-keys") { call -> val keys = call.user().keys(call.params[0]); ok("keys" to keys.values.toList(), "revision" to keys.size) }
    // The peers: the phones' keys and the stand-in computer's bridge key (ComputerE2E.kt).
    get("/api/v1/$engines/peer-keys") { call ->
        val computer = call.user().computer
        val peers = computer.directory(call.params[0]).filter { it.str("deviceId") != call.query["exclude"] }
        ok("revision" to computer.revision(call.params[0]), "keys" to peers, "peers" to peers)
    }
    fun UserCloud.sessionKeys(engine: String) = docs.getOrPut("session-keys:$engine") { JsonObject() } as JsonObject
    post("/api/v1/$engines/session-keys") { call ->
        val sessions = call.user().sessionKeys(call.params[0])
        val id = call.json.str("sessionId") ?: throw HttpError(400, "session_id_required")
        synchronized(sessions) { sessions.add(id, call.json.deepCopy()) }
        ok("ok" to true)
    }
    fun wrapped(record: JsonObject?, deviceId: String?): JsonObject? = record?.let { r ->
        r.arrOrEmpty("keys").map { it.asJsonObject }.firstOrNull { it.str("deviceId") == deviceId }?.let {
            obj("sessionId" to r.str("sessionId"), "keyRevision" to r.long("keyRevision"), "wrappedCek" to it.str("wrappedCek"))
        }
    }
    get("/api/v1/$engines/session-keys") { call ->
        call.user().computer.share(call.params[0], listOfNotNull(call.query["sessionId"]))
        val record = call.user().sessionKeys(call.params[0]).objOrNull(call.query["sessionId"].orEmpty())
        reply(wrapped(record, call.query["deviceId"]) ?: throw HttpError(404, "session_key_not_found"))
    }
    post("/api/v1/$engines/session-keys/batch") { call ->
        val user = call.user()
        user.computer.share(call.params[0], call.json.arrOrEmpty("sessionIds").map { it.asString })
        val sessions = user.sessionKeys(call.params[0])
        ok("peerRevision" to user.computer.revision(call.params[0]), "keys" to call.json.arrOrEmpty("sessionIds").mapNotNull {
            wrapped(sessions.objOrNull(it.asString), call.json.str("deviceId"))
        })
    }
    fun UserCloud.grants(engine: String) = docs.getOrPut("grants:$engine") { JsonArray() } as JsonArray
    get("/api/v1/$engines/support-grant") { call -> ok("grants" to call.user().grants(call.params[0]).filter {
        java.time.Instant.parse(it.asJsonObject.str("expiresAt")).isAfter(java.time.Instant.now())
    }) }
    post("/api/v1/$engines/support-grant") { call ->
        val grant = obj("id" to newId("grant-"), "sessionId" to call.json.str("sessionId"), "createdAt" to nowIso(),
            "expiresAt" to java.time.Instant.now().plusSeconds(3600L * (call.json.long("expiresInHours") ?: 24)).toString())
        val grants = call.user().grants(call.params[0])
        synchronized(grants) { grants.add(grant) }
        ok("ok" to true, "grant" to grant)
    }
    delete("/api/v1/$engines/support-grant/{id}") { call ->
        val grants = call.user().grants(call.params[0])
        synchronized(grants) { if (!grants.removeAll { it.asJsonObject.str("id") == call.params[1] }) throw HttpError(404, "grant_not_found") }
        ok()
    }

    // ---- connected apps: no catalogue here; the connections the app adds, and their permissions ----
    fun UserCloud.apps(extra: JsonObject = JsonObject()) = obj("ok" to true, "catalog" to listOf<Any>(), "categories" to listOf<Any>(),
        "connections" to connections.values.map { it.deepCopy().apply { remove("authState"); remove("policy") } }).merge(extra)
    get("/api/v1/apps") { call -> reply(call.user().apps()) }
    post("/api/v1/apps/action") { call ->
        val user = call.user()
        val body = call.json
        fun conn() = user.connections[body.str("id") ?: body.str("connectionId")] ?: throw HttpError(404, "apps_connection_not_found")
        fun JsonObject.policy() = objOrNull("policy") ?: obj("revision" to 0, "enabled" to true, "mode" to "ask").also { add("policy", it) }
        when (body.str("action")) {
            "refresh" -> reply(user.apps())
            "add" -> {
                val auth = body.str("auth") ?: "none"
                val c = obj("id" to newId("conn-"), "appId" to (body.str("appId") ?: "custom"), "name" to (body.str("name") ?: "App"),
                    "label" to body.str("label").orEmpty(), "url" to body.str("url").orEmpty(), "auth" to auth,
                    "state" to if (auth == "oauth") "disconnected" else "connected", "toolCount" to 0, "tools" to listOf<Any>(),
                    "stale" to false, "checkedAt" to nowMs())
                user.connections[c.str("id")!!] = c
                reply(user.apps(obj("id" to c.str("id"))))
            }
            "authorize" -> {
                val c = conn()
                if (c.str("auth") != "oauth") return@post reply(user.apps(obj("id" to c.str("id"))))
                val state = newId()
                c.addProperty("authState", state)
                reply(user.apps(obj("id" to c.str("id"), "authorizationUrl" to "https://auth.apps.example/authorize?state=$state")))
            }
            "completeAuth" -> {
                val c = conn()
                val callback = body.str("callback").orEmpty()
                val state = Regex("[?&]state=([^&]+)").find(callback)?.groupValues?.get(1)
                if (state == null || state != c.str("authState") || "result=authorized" !in callback) throw HttpError(400, "apps_authorization_failed")
                c.remove("authState")
                c.addProperty("state", "connected")
                reply(user.apps(obj("id" to c.str("id"))))
            }
            "cancelAuth" -> { conn().apply { remove("authState"); addProperty("state", "disconnected") }; reply(user.apps()) }
            "setToken" -> {
                val c = conn()
                if (body.str("token").isNullOrBlank()) throw HttpError(400, "apps_token_required")
                c.addProperty("state", "connected")
                body.str("label")?.let { c.addProperty("label", it) }
                reply(user.apps(obj("id" to c.str("id"))))
            }
            "remove" -> { user.connections.remove(body.str("id")) ?: throw HttpError(404, "apps_connection_not_found"); reply(user.apps()) }
            "permissionStatus" -> ok("ok" to true, "version" to "v3", "pending" to listOf<Any>(), "policies" to user.connections.values.map { c ->
                c.policy().deepCopy().apply { addProperty("connectionId", c.str("id")); addProperty("name", c.str("name")); addProperty("label", c.str("label").orEmpty()) }
            })
            "setPermissionPolicy" -> {
                val policy = conn().policy()
                synchronized(policy) {
                    if (body.long("expectedRevision") != policy.long("revision")) throw HttpError(409, "apps_revision_conflict")
                    policy.addProperty("enabled", body.bool("enabled") ?: true)
                    policy.addProperty("mode", body.str("mode") ?: "ask")
                    policy.addProperty("revision", (policy.long("revision") ?: 0) + 1)
                }
                ok("ok" to true)
            }
            "permissionTools" -> { conn(); ok("ok" to true, "tools" to listOf<Any>(), "nextOffset" to null) }
            else -> throw HttpError(400, "apps_unknown_action")
        }
    }
}
