// Stand-in server (not the real service): the cloud API's account-level calls (chat sessions and
// history, sends, relay instances, gateway RPC, cron, billing that answers unpaid, push tokens,
// version check, dictionary, devices and the control device, account security). Each account's
// data is kept in memory; the hosted agent's reply is computed from the message (see [Agent]).
package com.belmevo.stubs.server

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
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
    private val instances = ConcurrentHashMap<String, JsonObject>()
    val unread = ConcurrentHashMap<String, Int>()
    val devices = ConcurrentHashMap<String, JsonObject>()
    val deviceTools = ConcurrentHashMap<String, JsonArray>()
    val cronJobs = CopyOnWriteArrayList<JsonObject>()
    val cronRuns = CopyOnWriteArrayList<JsonObject>()
    val pushTokens = ConcurrentHashMap<String, JsonObject>()
    val pushEvents = CopyOnWriteArrayList<JsonObject>()
    /** Documents the app writes and reads back as they are (dictionary, preferences, ...). */
    val docs = ConcurrentHashMap<String, JsonElement>()
    @Volatile var control = obj("currentControlDeviceId" to null, "revision" to 0, "updatedAt" to null)

    fun chats(mode: String): ConcurrentHashMap<String, ChatSession> = chatsByMode.getOrPut(mode) { ConcurrentHashMap() }
    fun chat(mode: String, key: String): ChatSession? = chats(mode)[key]
    fun sessionList(mode: String) = chats(mode).values.sortedByDescending { it.updatedAt }.map { it.json() }

    /** The hosted agent ("cloud") answers entitled accounts only; a relay is the user's own agent. */
    fun readOnly(mode: String) = mode == "cloud" && !Billing.entitled(account)

    fun instance(mode: String): JsonObject? = instances[mode]
    fun availableModes() = listOf("cloud") + instances.keys

    fun ensureInstance(mode: String): Pair<JsonObject, Boolean> {
        var created = false
        val instance = instances.getOrPut(mode) {
            created = true
            obj("instanceId" to newId("inst-"), "instanceType" to if (mode == "myhermes") "hermes" else "relay",
                "status" to "running", "subdomain" to "u${account.id.take(8)}-${if (mode == "myhermes") "hermes" else "relay"}",
                "wsUrl" to server.baseUrl.replaceFirst("http", "ws") + "/ws", "createdAt" to nowIso(), "token" to newId("relay-"))
        }
        return instance to created
    }

    fun removeInstance(mode: String) = instances.remove(mode)

    fun deviceSeen(deviceId: String, info: JsonObject?, online: Boolean? = null) {
        val row = devices.getOrPut(deviceId) { obj("deviceId" to deviceId, "firstSeenAt" to nowIso(), "deviceClass" to "phone") }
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
        thread(isDaemon = true, name = "stand-in-turn") { stream(mode, chat, Agent.reply(text, names)) }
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
    fun Call.user(): UserCloud {
        val session = server.auth.session(bearer())
        val user = server.cloud.of(session.account)
        deviceId?.let { id ->
            if (user.devices[id]?.str("revokedAt") != null) throw HttpError(401, "device_revoked")
            user.deviceSeen(id, obj("platform" to header("x-belmevo-platform"), "appVersion" to header("x-belmevo-version")))
        }
        return user
    }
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
        val instance = user.instance("myopenclaw") ?: user.instance("myhermes") ?: throw HttpError(404, "no_instance")
        reply(instance)
    }
    post("/api/v1/instances/me/ensure-relay") { call ->
        val (instance, created) = call.user().ensureInstance("myopenclaw")
        ok("id" to instance.str("instanceId"), "subdomain" to instance.str("subdomain"), "token" to instance.str("token"),
            "relayToken" to instance.str("token"), "wsUrl" to instance.str("wsUrl"), "relayConnected" to true, "created" to created)
    }
    post("/api/v1/instances/me/restart") { call -> call.user().instance("myopenclaw") ?: throw HttpError(404, "no_instance"); ok() }
    post("/api/v1/unbind/{mode}") { call ->
        val user = call.user()
        val mode = call.params[0]
        val removed = user.removeInstance(mode) ?: user.removeInstance("my$mode") ?: throw HttpError(404, "no_instance")
        val purgeAfter = java.time.Instant.now().plusSeconds(7 * 86400).toString()
        user.docs["unbind:$mode"] = obj("mode" to mode, "instanceRef" to removed.str("instanceId"), "unboundAt" to nowIso(), "purgeAfter" to purgeAfter)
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
        val turns = user.availableModes().sumOf { mode -> user.chats(mode).values.sumOf { c -> c.messages.count { it.str("role") == "assistant" } } }
        ok("updatedAt" to nowIso(), "monthly" to obj("usagePercent" to minOf(100, turns)), "window" to obj("usagePercent" to 0, "active" to false))
    }
    post("/api/v1/billing/checkout") { call ->
        val plan = call.json.str("plan") ?: throw HttpError(400, "plan_required")
        ok("url" to "${server.baseUrl}/billing/checkout?plan=$plan&account=${call.user().account.id}")
    }
    post("/api/v1/billing/portal") { call -> ok("url" to "${server.baseUrl}/billing/portal?account=${call.user().account.id}") }
    get("/api/v1/billing/membership-arrivals") { call -> call.user(); ok("arrivals" to JsonArray()) }
    post("/api/v1/billing/membership-arrivals/{id}/consume") { call -> call.user(); ok("arrival" to null) }
    get("/billing/checkout") { _ -> Reply.Bytes(200, "text/plain", "Checkout is not available here: nothing is charged.".toByteArray()) }

    // ---- push ----
    post("/api/v1/push/token") { call ->
        val token = call.json.str("token") ?: throw HttpError(400, "token_required")
        call.user().pushTokens[token] = call.json.deepCopy()
        ok()
    }
    delete("/api/v1/push/token") { call -> call.user().pushTokens.remove(call.json.str("token")); ok() }
    get("/api/v1/push/events") { call -> ok("events" to call.user().pushEvents.toList()) }
    get("/api/v1/push/events/{id}") { call ->
        reply(call.user().pushEvents.firstOrNull { it.str("id") == call.params[0] } ?: throw HttpError(404, "not_found"))
    }
    post("/api/v1/push/read") { call ->
        val ids = call.json.arrOrEmpty("eventIds").map { it.asString }.toSet()
        call.user().pushEvents.filter { it.str("id") in ids }.forEach { it.addProperty("read", true) }
        ok()
    }
    post("/api/v1/push/deliveries/{id}/settle") { call -> call.user(); ok() }
    put("/api/v1/push/selected-session") { call -> call.user().docs["push:selected:${call.json.str("deviceId")}"] = call.json; ok("revision" to call.json.long("revision")) }
    post("/api/v1/push/visibility") { call -> call.user().docs["push:visibility:${call.deviceId}"] = call.json; ok() }

    // ---- app version ----
    get("/api/v1/app/version") { _ -> ok("latestVersion" to "3.1.10", "minVersion" to "3.1.10", "forceUpdate" to false) }
    get("/api/v1/version-check") { _ -> ok("latestVersion" to "3.1.10", "minVersion" to "3.1.10", "forceUpdate" to false, "updateRequired" to false) }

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
        val rows = (user.devices.values + Computers.rows()).map { it.deepCopy().apply { addProperty("isCurrentControlDevice", it.str("deviceId") == control) } }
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
}
