// Stand-in server (not the real service): the coding agents' bridges (Claude Code, Codex and the
// other engines) as one stand-in computer. The app talks to them through the cloud relay; here
// each bridge keeps its sessions and transcripts in memory and its agent answers every message
// with a reply computed from it (see [Agent]), streamed as the relay's server-sent events.
package com.belmevo.stubs.server

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.io.File
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.thread
import kotlin.concurrent.withLock

/** The one work computer the stand-in agents run on. */
object Computers {
    const val ID = "computer-stand-in"
    const val NAME = "Stand-in Mac"
    val ENGINES = listOf("cc", "codex", "cursor", "grok", "kimi", "opencode", "antigravity", "pi", "dsh", "computer")
    private val STARTED = nowIso()

    fun rows(): List<JsonObject> = listOf(obj(
        "deviceId" to ID, "deviceName" to NAME, "platform" to "macos", "deviceClass" to "computer", "online" to true,
        "appVersion" to "3.1.10", "firstSeenAt" to STARTED, "lastSeenAt" to nowIso(),
        "capabilities" to ENGINES.associateWith { obj("available" to true, "online" to true, "lastSeenAt" to nowIso()) },
    ))

    /** The computer's folders and files: this machine's, from the home folder down. */
    fun file(path: String?): File = File(path?.takeIf { it.isNotBlank() } ?: System.getProperty("user.home"))
}

/** An append-only event log with sequence numbers that readers follow (the event streams). */
class Feed {
    private val lock = ReentrantLock()
    private val changed = lock.newCondition()
    private val events = ArrayList<Pair<Long, JsonObject>>()
    val last: Long get() = lock.withLock { events.lastOrNull()?.first ?: 0L }

    fun add(event: JsonObject): Long = lock.withLock {
        val seq = last + 1
        events += seq to event
        changed.signalAll()
        seq
    }

    /** The events after [seq], waiting up to [waitMs] for one to come. */
    fun after(seq: Long, waitMs: Long): List<Pair<Long, JsonObject>> = lock.withLock {
        var remaining = TimeUnit.MILLISECONDS.toNanos(waitMs)
        while (last <= seq && remaining > 0) remaining = changed.awaitNanos(remaining)
        events.filter { it.first > seq }
    }

    /** Streams events after [seq] until the client goes away, with a keep-alive comment when idle. */
    fun stream(sse: Sse, seq: Long, write: (Long, JsonObject) -> Unit = { s, e -> sse.event(e, id = s) }) {
        var at = seq
        try {
            while (true) {
                val batch = after(at, 15_000)
                if (batch.isEmpty()) sse.comment("keep-alive")
                batch.forEach { (s, e) -> write(s, e); at = s }
            }
        } catch (_: IOException) {
        }
    }
}

class EngineSession(val key: String, @Volatile var cwd: String) {
    @Volatile var title: String? = null
    @Volatile var status = "idle"
    @Volatile var model: String = Agent.MODEL
    @Volatile var updatedAt = nowIso()
    @Volatile var titleRevision = 0
    @Volatile var pinned = false
    @Volatile var archived = false
    /** Grok: a turn ended that the user has not opened since; the permission mode asked of the agent. */
    @Volatile var unread = false
    @Volatile var permissionMode = "ask"
    @Volatile var effort: String? = null
    /** Cursor: the agent's mode (agent, plan, ask). */
    @Volatile var mode = "agent"
    val entries = CopyOnWriteArrayList<JsonObject>()
    val feed = Feed()
    /** Pi's name for this opening of the session. */
    val epoch = newId("epoch-")
    @Volatile var activeTurn: String? = null
    @Volatile var interruptedTurn: String? = null
    /** Open control requests: the request and the answer its turn waits for. */
    val controls = ConcurrentHashMap<String, Pair<JsonObject, java.util.concurrent.CompletableFuture<Pair<Boolean, JsonObject>>>>()
    /** Codex: sends waiting for the running turn, text steered into it, the thread goal, settings, parent of a sub-agent. */
    val queue = java.util.concurrent.CopyOnWriteArrayList<JsonObject>()
    val steers = java.util.concurrent.ConcurrentLinkedQueue<String>()
    @Volatile var goal: JsonObject? = null
    /** Codex: the goal the agent last achieved, for the footnote under its reply. */
    @Volatile var completedGoal: JsonObject? = null
    @Volatile var settings = obj("model" to Agent.MODEL, "effort" to null, "serviceTier" to null, "revision" to "1", "writable" to true)
    @Volatile var parent: String? = null

    fun json() = obj(
        "key" to key, "sessionId" to key, "displayName" to (title ?: ""), "title" to title, "status" to status, "cwd" to cwd,
        "projectPath" to cwd, "totalMessages" to entries.size, "updatedAt" to updatedAt, "sourceDeviceId" to Computers.ID,
        "live" to (status == "running"), "controllable" to true, "appChat" to true, "nameSource" to if (title == null) "auto" else "user",
        "titleRevision" to titleRevision.toString(), "pinned" to pinned, "archived" to archived, "model" to model,
    )
}

/** One engine's bridge on the stand-in computer for one account: its binding and sessions. */
class Bridge(val engine: String) {
    @Volatile var active: JsonObject? = row("bridge-$engine-1")
    @Volatile var pending: JsonObject? = null
    val sessions = ConcurrentHashMap<String, EngineSession>()
    val online: Boolean get() = active != null
    /** Changes whenever the binding does, for the presence long-polls. */
    val presence = Feed()
    /** Session-list changes, for the list watch streams. */
    val changes = Feed()
    /** Cursor's delivery receipts by intent. */
    val receipts = ConcurrentHashMap<String, JsonObject>()
    /** The terminal last typed into, by session: where its prompts show. */
    val terms = ConcurrentHashMap<String, String>()
    /** The phone's device tool calls waiting for their results, by call id. */
    val deviceCalls = ConcurrentHashMap<String, java.util.concurrent.CompletableFuture<JsonObject>>()

    fun row(id: String) = obj("bridgeId" to id, "machineName" to Computers.NAME, "version" to "3.1.10", "status" to "active",
        "boundAt" to nowIso(), "lastSeenAt" to nowIso(), "online" to true)

    fun session(key: String, cwd: String = ""): EngineSession = sessions.getOrPut(key) { EngineSession(key, cwd) }

    fun frame(session: EngineSession, kind: String, payload: JsonObject): Long =
        session.feed.add(obj("type" to "cc_event", "kind" to kind, "sessionId" to session.key, "payload" to payload))

    /** A send: the agent's reply streams to the session's feed and lands in its transcript. */
    /**
     * A send: the agent's reply streams to the session's feed and lands in its transcript. Codex
     * queues a send that comes while a turn runs. Some messages ask the user first (see [request]).
     */
    fun turn(session: EngineSession, requestId: String, content: String) {
        if (engine == "codex" && session.status == "running") {
            session.queue += obj("id" to newId("q-"), "text" to content, "canResume" to false, "createdAt" to nowIso())
            queueStatus(session)
            return
        }
        val turnId = newId("turn-")
        session.status = "running"
        session.activeTurn = turnId
        session.updatedAt = nowIso()
        if (session.title == null) session.title = content.trim().take(40).ifEmpty { null }
        thread(isDaemon = true, name = "stand-in-$engine") {
            val user = obj("kind" to "user_text", "text" to content, "uuid" to newId(), "timestamp" to nowIso())
            frame(session, "user", obj("uuid" to user.str("uuid"), "text" to content, "timestamp" to user.str("timestamp")))
            frame(session, "status", obj("state" to "running"))
            frame(session, "session_status", obj("state" to "running", "live" to true))
            changes.add(obj("kind" to "sessions_changed"))
            observe(session, turnId, running = true)
            frame(session, "stream_open", obj())
            // Codex's Continue after a stopped turn is an empty send.
            val continued = engine == "codex" && content.isBlank() && session.interruptedTurn != null
            val reply = request(session, turnId, content) ?: if (continued) "Continuing where the stopped turn left off." else Agent.reply(content)
            var sent = ""
            for (piece in Agent.chunks(reply)) {
                if (session.interruptedTurn == turnId) break
                frame(session, "stream_text_delta", obj("index" to 0, "text" to piece, "itemId" to "$turnId-text", "turnId" to turnId))
                sent += piece
                Agent.pause()
            }
            // What was steered in while the turn ran is taken into its reply.
            val steered = generateSequence { session.steers.poll() }.toList()
            if (steered.isNotEmpty() && session.interruptedTurn != turnId) {
                val piece = " Also: ${steered.joinToString("; ")}."
                frame(session, "stream_text_delta", obj("index" to 0, "text" to piece, "itemId" to "$turnId-text", "turnId" to turnId))
                sent += piece
            }
            val answer = obj("kind" to "assistant_text", "text" to sent, "uuid" to newId(), "timestamp" to nowIso())
            frame(session, "assistant", obj("uuid" to answer.str("uuid"), "index" to 0, "text" to sent))
            val start = session.entries.size
            session.entries += user
            session.entries += answer
            frame(session, "transcript_append", obj("startIndex" to start, "entries" to listOf(user, answer), "total" to session.entries.size))
            frame(session, "send_receipt", obj("requestId" to requestId, "ok" to true))
            session.status = "idle"
            session.updatedAt = nowIso()
            observe(session, turnId, running = false)
            frame(session, "status", obj("state" to "idle"))
            frame(session, "session_status", obj("state" to "idle", "live" to false))
            changes.add(obj("kind" to "sessions_changed"))
            // The next queued send runs after the turn.
            session.queue.removeFirstOrNull()?.let { next -> queueStatus(session); turn(session, newId(), next.str("text").orEmpty()) }
        }
    }

    /** Codex's observation of the session: running with its turn, interrupted when it was stopped, or idle. */
    fun observe(session: EngineSession, turnId: String?, running: Boolean) {
        if (engine != "codex") return
        val status = when {
            running -> "running"
            turnId != null && session.interruptedTurn == turnId -> "interrupted"
            else -> "idle"
        }
        frame(session, "codex_observation", obj("observationState" to "observing", "status" to status,
            "activeTurnId" to if (running) turnId else null, "turnId" to turnId, "generationId" to "g1", "connectionEpoch" to 1,
            "activeFlags" to listOf<String>()))
    }

    fun queueStatus(session: EngineSession) = frame(session, "queue_status", obj(
        "items" to session.queue.mapIndexed { i, item -> item.deepCopy().apply { addProperty("position", i) } },
        "activeTurnId" to session.activeTurn.takeIf { session.status == "running" }, "canSteer" to true))

    /**
     * A message that needs the user first: "run: X" (and codex "approve: X") asks to run a command,
     * codex "form: X" a form, "ask: X" a question, "delegate: X" hands X to a sub-agent, "goal: X"
     * sets the thread goal and "achieve: X" completes it. The reply says how it went; null for an
     * ordinary message.
     */
    private fun request(session: EngineSession, turnId: String, content: String): String? {
        val verb = content.substringBefore(':').trim().lowercase()
        val x = content.substringAfter(':', "").trim()
        if (!content.contains(':') || x.isEmpty()) return null
        val codex = engine == "codex"
        val input = when {
            // Claude Code: "ask: X" asks X, "prompt: X" asks X in its terminal, "device: X" runs the phone's device tool X.
            !codex && verb == "ask" -> obj("questions" to listOf(obj("question" to x, "header" to "Q", "multiSelect" to false,
                "options" to listOf(obj("label" to "yes"), obj("label" to "no")))))
            !codex && verb == "prompt" -> return "Chose: ${termPrompt(session, x)}"
            !codex && verb == "device" -> return deviceTool(session, x)
            verb == "run" -> obj("command" to x)
            codex && verb == "approve" -> obj("command" to x, "codexControl" to obj("method" to "item/commandExecution/requestApproval", "params" to obj()))
            codex && verb == "form" -> obj("codexControl" to obj("method" to "mcpServer/elicitation/request", "params" to obj("mode" to "form",
                "message" to x, "requestedSchema" to obj("properties" to obj("name" to obj("type" to "string")), "required" to listOf("name")))))
            codex && verb == "ask" -> obj("questions" to listOf(obj("question" to x, "header" to "Q", "multiSelect" to false,
                "options" to listOf(obj("label" to "yes"), obj("label" to "no")))))
            codex && verb == "delegate" -> return delegate(session, turnId, x)
            codex && verb == "goal" -> {
                val now = nowMs() / 1000.0
                session.goal = obj("threadId" to session.key, "objective" to x, "status" to "active", "tokenBudget" to null,
                    "tokensUsed" to 0, "timeUsedSeconds" to 0, "createdAt" to now, "updatedAt" to now)
                goalFrame(session)
                return "Goal set: $x"
            }
            codex && verb == "achieve" -> {
                val goal = session.goal ?: return "No goal to achieve"
                val now = nowMs() / 1000.0
                session.goal = goal.deepCopy().apply {
                    addProperty("status", "complete"); addProperty("updatedAt", now)
                    addProperty("timeUsedSeconds", now - goal.get("createdAt").asDouble)
                }
                session.completedGoal = session.goal
                goalFrame(session)
                return "Goal achieved: ${goal.str("objective")}. $x"
            }
            else -> return null
        }
        val (allowed, answer) = control(session, input)
        if (!allowed) return "Denied: ${answer.str("message") ?: x}"
        fun values(o: JsonObject): List<String> = o.entrySet().flatMap { (_, v) ->
            when { v is JsonObject -> values(v); v.isJsonPrimitive -> listOf(v.asString); else -> emptyList() }
        }
        return when (verb) {
            "run" -> "Ran: $x"
            "approve" -> "Approved: $x"
            else -> "Answered: ${values(answer.objOrNull("answers") ?: answer.objOrNull("content") ?: answer).joinToString(", ")}"
        }
    }

    /** The session's thread goal as the app observes it: a snapshot the phone may act on. */
    fun goalFrame(session: EngineSession) = frame(session, "codex_goal", obj("goalJson" to
        obj("goal" to session.goal, "completedGoal" to session.completedGoal, "actionable" to true, "source" to "desktop").toString()))

    /** Raises a control request and waits for its answer: allowed or not, and what came with it. */
    private fun control(session: EngineSession, input: JsonObject): Pair<Boolean, JsonObject> {
        val id = "perm-${newId()}"
        val answer = java.util.concurrent.CompletableFuture<Pair<Boolean, JsonObject>>()
        // Claude Code asks its questions through its AskUserQuestion tool.
        val tool = if (engine != "codex" && input.has("questions")) "AskUserQuestion" else "Bash"
        val request = obj("controlRequestId" to id, "toolName" to tool, "input" to input)
        session.controls[id] = request to answer
        session.feed.add(request.deepCopy().apply { addProperty("type", "cc_control_request"); addProperty("sessionId", session.key) })
        val result = runCatching { answer.get(10, TimeUnit.MINUTES) }.getOrDefault(false to obj("message" to "no answer"))
        session.controls.remove(id)
        session.feed.add(obj("type" to "cc_control_cancel", "sessionId" to session.key, "controlRequestId" to id, "intent" to "resolved"))
        return result
    }

    /** Shows the select prompt [title] (Yes / No) in the session's terminal; the label the phone chose. */
    private fun termPrompt(session: EngineSession, title: String): String {
        val id = "prompt-${newId()}"
        val answer = java.util.concurrent.CompletableFuture<Pair<Boolean, JsonObject>>()
        val options = listOf("Yes", "No")
        val term = obj("sessionId" to session.key, "termId" to terms[session.key], "promptId" to id)
        session.controls[id] = obj("controlRequestId" to id, "toolName" to "Terminal", "input" to obj()) to answer
        session.feed.add(term.deepCopy().merge(obj("type" to "cc_term_prompt", "kind" to "select", "title" to title, "multiSelect" to false,
            "options" to options.mapIndexed { i, label -> obj("index" to i, "label" to label, "selected" to (i == 0)) })))
        val choice = runCatching { answer.get(10, TimeUnit.MINUTES).second.long("optionIndex") }.getOrNull()
        session.controls.remove(id)
        session.feed.add(term.merge(obj("type" to "cc_term_prompt_gone")))
        return options.getOrNull(choice?.toInt() ?: -1) ?: "nothing"
    }

    /** Has the phone run its device tool [tool] for the agent: what it returned, or why it failed. */
    private fun deviceTool(session: EngineSession, tool: String): String {
        val callId = newId("call-")
        val result = java.util.concurrent.CompletableFuture<JsonObject>().also { deviceCalls[callId] = it }
        frame(session, "device_tool_call", obj("callId" to callId, "tool" to tool, "params" to obj()))
        val answer = runCatching { result.get(2, TimeUnit.MINUTES) }.getOrDefault(obj("error" to "no answer"))
        deviceCalls.remove(callId)
        return if (answer.bool("success") == true) "$tool returned: ${answer.str("result")}" else "$tool failed: ${answer.str("error")}"
    }

    /** Answers the session's open control request [id] (the answer's fields, or a denial's message); false when there is none. */
    fun resolve(session: EngineSession, id: String, allowed: Boolean, answer: JsonObject): Boolean =
        session.controls.remove(id)?.second?.complete(allowed to answer) ?: false

    /** A sub-agent session works on [task] and reports its activity to the parent turn. */
    private fun delegate(session: EngineSession, turnId: String, task: String): String {
        val child = session(newId(), session.cwd).also { it.parent = session.key; it.title = task.take(40) }
        val activity = obj("id" to newId("sub-"), "parentThreadId" to session.key, "parentTurnId" to turnId, "agentThreadId" to child.key,
            "title" to task, "status" to "running", "itemIndex" to 0)
        frame(session, "codex_subagent_activity", activity)
        val reply = Agent.reply(task)
        child.entries += obj("kind" to "user_text", "text" to task, "uuid" to newId(), "timestamp" to nowIso())
        child.entries += obj("kind" to "assistant_text", "text" to reply, "uuid" to newId(), "timestamp" to nowIso())
        frame(session, "codex_subagent_activity", activity.deepCopy().apply { addProperty("status", "completed") })
        return "Delegated \"$task\": $reply"
    }
}

/** Grok's turn: its own event stream of `{seq, kind, payload}` and a history of turns. */
fun Bridge.grokTurn(session: EngineSession, requestId: String, content: String) {
    session.status = "running"
    session.activeTurn = requestId
    if (session.title == null) session.title = content.trim().take(40).ifEmpty { null }
    fun event(kind: String, payload: JsonObject) = session.feed.add(obj("kind" to kind, "payload" to payload))
    thread(isDaemon = true, name = "stand-in-grok") {
        val user = obj("id" to newId(), "kind" to "user", "text" to content)
        session.entries += user
        event("user", user)
        event("send_receipt", obj("requestId" to requestId, "ok" to true))
        event("activity_status", obj("phase" to "responding", "active" to true, "startedAt" to nowIso()))
        // "run: X" asks for permission first unless the session's mode approves everything.
        val command = content.trim().takeIf { it.startsWith("run:") }?.removePrefix("run:")?.trim()
        val reply = if (command == null) Agent.reply(content) else {
            val allowed = session.permissionMode == "always-approve" || run {
                val promptId = "perm-${newId()}"
                val answer = java.util.concurrent.CompletableFuture<Pair<Boolean, JsonObject>>()
                val request = obj("promptId" to promptId, "title" to "Run $command", "tool" to "shell")
                session.controls[promptId] = request to answer
                event("control_request", request)
                val (allow, _) = runCatching { answer.get(10, TimeUnit.MINUTES) }.getOrDefault(false to obj())
                session.controls.remove(promptId)
                event("control_resolved", obj("promptId" to promptId, "ok" to true))
                allow
            }
            if (allowed) "Ran: $command" else "Denied: $command"
        }
        val id = newId()
        // The history holds the reply as far as it has streamed (a history read sees a piece once its event is out).
        var said = ""
        Agent.chunks(reply).forEachIndexed { i, piece ->
            if (session.interruptedTurn == requestId) return@forEachIndexed
            said += piece
            val entry = obj("id" to id, "kind" to "text", "text" to said)
            synchronized(session) {
                event("text", obj("id" to id, "text" to piece))
                if (i == 0) session.entries += entry else session.entries[session.entries.lastIndex] = entry
            }
            Agent.pause()
        }
        session.status = "idle"
        session.updatedAt = nowIso()
        session.unread = true
        event(if (session.interruptedTurn == requestId) "cancelled" else "turn_ended", obj("requestId" to requestId))
        changes.add(obj("kind" to "sessions_changed"))
    }
}

/** The stand-in computer's folders under [path] (the home folder when none). */
fun listing(path: String?): JsonObject {
    val dir = Computers.file(path)
    val children = dir.listFiles()?.filter { it.isDirectory && !it.isHidden }?.sortedBy { it.name }
        ?: throw HttpError(404, "not_found", "No such folder")
    return obj("path" to dir.path, "parent" to dir.parent, "entries" to children.map { obj("name" to it.name, "path" to it.path) })
}

fun listdir(call: Call): Reply = reply(listing(call.query["path"]))

/** A file or folder of the stand-in computer, as the agents' file preview describes it. */
fun filePreview(path: String, cwd: String, maxBytes: Int, metadataOnly: Boolean): JsonObject {
    val file = File(path).let { if (it.isAbsolute) it else File(cwd, it.path) }
    val base = obj("path" to path, "resolvedPath" to file.path, "name" to file.name)
    return base.merge(when {
        file.isDirectory -> obj("kind" to "directory", "entries" to (file.listFiles()?.sortedBy { it.name } ?: emptyList()).map {
            obj("name" to it.name, "path" to it.path, "kind" to if (it.isDirectory) "directory" else "file", "sizeBytes" to it.length())
        })
        file.isFile -> obj("kind" to "text", "mimeType" to "text/plain", "sizeBytes" to file.length(), "mtimeMs" to file.lastModified(),
            "sourceFingerprint" to fingerprint(file),
            "truncated" to (file.length() > maxBytes), "text" to if (metadataOnly) null
            else String(file.inputStream().use { it.readNBytes(maxBytes) }, Charsets.UTF_8))
        else -> obj("kind" to "unsupported", "error" to "not_found")
    })
}

/** What names one version of a file: its size and last change. */
fun fingerprint(file: File) = "${file.length()}-${file.lastModified()}"

fun UserCloud.bridge(engine: String): Bridge = bridges.getOrPut(engine) { Bridge(engine) }

fun agentRoutes(server: StandInServer) = Routes().apply {
    fun Call.user(): UserCloud = server.user(this)
    fun Call.engine() = path.split('/')[3]
    /** A route of the Claude Code family of engines (cc, codex). */
    fun cc(method: String, path: String, handle: (Call) -> Reply) =
        listOf("cc", "codex").forEach { on(method, path.replace("{engine}", it), handle) }
    /** The bridge of the call's engine; 503 bridge_offline while none is bound. */
    fun Call.live(): Bridge = user().bridge(engine()).also { if (!it.online) throw HttpError(503, "bridge_offline") }
    fun Call.session(key: String? = json.str("sessionId") ?: query["sessionId"]): EngineSession =
        live().sessions[key ?: ""] ?: throw HttpError(404, "session_not_found")

    fun Bridge.status() = obj(
        "bridgeOnline" to online, "desktopAlive" to online, "serviceReady" to online, "e2eBridgeEpoch" to "epoch-1",
        "selected" to obj("serviceReady" to online, "e2eBridgeEpoch" to "epoch-1", "deviceId" to Computers.ID),
        "sessionListHealth" to obj("source" to "official_sidebar", "observedAt" to nowMs()),
        "currentControlDeviceId" to Computers.ID, "sourceDeviceId" to Computers.ID,
    )

    fun Bridge.sessionList(deviceId: String?) = status().apply {
        add("sessions", arr(sessions.values.filter { deviceId == null || deviceId == Computers.ID }.sortedByDescending { it.updatedAt }.map { it.json() }))
    }

    /**
     * Codex's sidebar window: the newest `pages` pages of sessions, with the ones looked up by id
     * (`includeIds`) added and reported as found or missing.
     */
    fun JsonObject.codexWindow(bridge: Bridge, body: JsonObject) = apply {
        val pageSize = 50
        val maxPages = 10
        val all = getAsJsonArray("sessions").map { it.asJsonObject }
        val pages = (body.long("pages")?.toInt() ?: 1).coerceIn(1, maxPages)
        val kept = all.take(pages * pageSize).toMutableList()
        val ids = body.arrOrEmpty("includeIds").map { it.asString.lowercase() }
        val (found, missing) = ids.partition { id -> bridge.sessions.keys.any { it.lowercase() == id } }
        all.filter { it.str("key")!!.lowercase() in found && it !in kept }.forEach { kept += it }
        add("sessions", arr(kept))
        add("sessionWindow", obj("version" to 1, "pages" to pages, "maxPages" to maxPages, "pageSize" to pageSize, "hasMore" to (all.size > pages * pageSize)))
        if (ids.isNotEmpty()) add("includeResult", obj("found" to found, "missing" to missing))
    }

    // ---- the bridge catalog and presence ----
    get("/api/v1/bridges/me") { call ->
        val user = call.user()
        ok("bridges" to listOf("cc", "codex", "cursor", "dsh", "opencode").mapNotNull { engine ->
            val row = user.bridge(engine).active ?: return@mapNotNull null
            obj("engine" to engine, "bridgeId" to row.str("bridgeId"), "loginDeviceId" to Computers.ID,
                "machineName" to Computers.NAME, "version" to "3.1.10", "state" to "online", "online" to true)
        })
    }
    get("/api/v1/agent-presence") { call ->
        val user = call.user()
        val engines = Computers.ENGINES.map { user.bridge(it) }
        val revision = { engines.sumOf { it.presence.last } }
        val wait = call.query["waitMs"]?.toLongOrNull()?.coerceAtMost(25_000) ?: 0
        val deadline = nowMs() + wait
        while (call.query["afterRevision"]?.toLongOrNull() == revision() && nowMs() < deadline) Thread.sleep(200)
        ok("schemaVersion" to 1, "deviceId" to (call.query["deviceId"] ?: Computers.ID), "serverEpoch" to server.epoch,
            "revision" to revision(), "observedAt" to nowMs(), "expiresAt" to nowMs() + 60_000,
            // The app's presence maps name Claude Code "claude"; its routes and catalog rows keep "cc".
            "bridges" to engines.associate { (if (it.engine == "cc") "claude" else it.engine) to obj("online" to it.online, "connectionEpoch" to "conn-1", "bound" to it.online,
                "capabilities" to obj("channelReady" to it.online, "send" to it.online)) })
    }
    get("/api/v1/cc/presence") { call ->
        val bridge = call.user().bridge("cc")
        bridge.presence.after(call.query["afterRevision"]?.toLongOrNull() ?: -1, call.query["waitMs"]?.toLongOrNull()?.coerceAtMost(25_000) ?: 0)
        ok("schemaVersion" to 1, "engine" to "claude", "deviceId" to (call.query["deviceId"] ?: Computers.ID), "serverEpoch" to server.epoch,
            "revision" to bridge.presence.last, "connectionEpoch" to "conn-1", "online" to bridge.online,
            "observedAt" to nowMs(), "expiresAt" to nowMs() + 60_000)
    }

    // ---- binding a bridge: pair, take over (pending), switch, reject, remove ----
    cc("GET", "/api/v1/{engine}/status") { call -> reply(call.user().bridge(call.engine()).status()) }
    cc("GET", "/api/v1/{engine}/bridge") { call ->
        val bridge = call.user().bridge(call.engine())
        reply(bridge.status().apply {
            addProperty("transportState", if (bridge.online) "connected" else "disconnected")
            add("active", bridge.active); add("pending", bridge.pending)
            addProperty("bridgeVersion", "3.1.10"); addProperty("latestBridgeVersion", "3.1.10"); addProperty("bridgeOutdated", false)
            addProperty("machineId", Computers.ID); addProperty("machineName", Computers.NAME)
            add("capabilities", obj("protocolVersion" to 1, "atomicCreateTurn" to true, "approvalKinds" to listOf("permission"),
                "desktopFollower" to false, "runtimes" to listOf("desktop"), "encryptedAtomicCreate" to true, "e2eVersions" to listOf(2)))
        })
    }
    // Cursor's computer pairs the same way (the command its connect view shows).
    for (engine in listOf("cc", "codex", "cursor")) on("POST", "/api/v1/$engine/pair") { call ->
        val bridge = call.user().bridge(call.engine())
        val code = (100000..999999).random().toString()
        // The stand-in computer runs the pairing command at once: a new bridge binds, or waits
        // for approval when one is bound already.
        val row = bridge.row("bridge-${call.engine()}-$code")
        if (bridge.active == null) bridge.active = row else {
            bridge.pending = row.apply { addProperty("status", "pending") }
            // The phone hears of the takeover request on its session-list stream.
            bridge.changes.add(obj("type" to "bridge_pending", "engine" to call.engine()))
        }
        bridge.presence.add(obj("paired" to code))
        ok("command" to "belmevo-bridge pair $code", "code" to code)
    }
    cc("POST", "/api/v1/{engine}/bridge/switch") { call ->
        val bridge = call.user().bridge(call.engine())
        val pending = bridge.pending?.takeIf { it.str("bridgeId") == call.json.str("toBridgeId") } ?: throw HttpError(404, "bridge_not_found")
        bridge.active = pending.apply { addProperty("status", "active") }
        bridge.pending = null
        bridge.presence.add(obj("switched" to pending.str("bridgeId")))
        ok("active" to bridge.active)
    }
    cc("POST", "/api/v1/{engine}/bridge/reject") { call ->
        val bridge = call.user().bridge(call.engine())
        if (bridge.pending?.str("bridgeId") == call.json.str("bridgeId")) bridge.pending = null
        ok()
    }
    cc("DELETE", "/api/v1/{engine}/bridge") { call ->
        val bridge = call.user().bridge(call.engine())
        val removed = bridge.active != null
        bridge.active = null
        bridge.presence.add(obj("removed" to removed))
        ok("removed" to removed)
    }

    // ---- sessions ----
    cc("GET", "/api/v1/{engine}/sessions") { call ->
        val bridge = call.user().bridge(call.engine())
        reply(bridge.sessionList(call.query["deviceId"]).apply { if (call.engine() == "codex") codexWindow(bridge, JsonObject()) })
    }
    cc("POST", "/api/v1/{engine}/sessions/refresh") { call ->
        val bridge = call.live()
        reply(bridge.sessionList(call.query["deviceId"]).apply {
            addProperty("snapshotRefreshed", true)
            if (call.engine() == "codex") codexWindow(bridge, call.json)
        })
    }
    cc("POST", "/api/v1/{engine}/sessions/{id}/title") { call ->
        val session = call.session(call.params[0])
        session.title = call.json.str("title")
        session.titleRevision++
        // The session-list streams hear of the rename.
        call.live().changes.add(obj("kind" to "sessions_changed"))
        ok("ok" to true, "sessionId" to session.key, "title" to session.title, "nameSource" to "user",
            "titleRevision" to session.titleRevision.toString(), "titleUpdatedAt" to nowIso())
    }
    post("/api/v1/codex/sessions/{id}/mutation") { call ->
        val session = call.session(call.params[0])
        when (val action = call.json.str("action")) {
            "archive" -> session.archived = true
            "unarchive" -> session.archived = false
            "pin" -> session.pinned = true
            "unpin" -> session.pinned = false
            else -> throw HttpError(400, "unknown_action", "Unknown action $action")
        }
        ok("ok" to true, "sessionId" to session.key, "action" to call.json.str("action"))
    }
    cc("GET", "/api/v1/{engine}/transcript") { call ->
        val session = call.session()
        val entries = session.entries.toList()
        val from = call.query["tail"]?.toIntOrNull()?.let { maxOf(0, entries.size - it) } ?: call.query["fromIndex"]?.toIntOrNull() ?: 0
        val limit = call.query["limit"]?.toIntOrNull() ?: entries.size
        ok("sessionId" to session.key, "requestId" to call.query["requestId"], "startIndex" to from,
            "entries" to entries.drop(from).take(limit), "total" to entries.size)
    }
    cc("GET", "/api/v1/{engine}/listdir") { call -> listdir(call) }
    cc("POST", "/api/v1/{engine}/file/preview") { call ->
        val session = call.session()
        reply(obj("type" to "cc_file_result", "requestId" to call.json.str("requestId"), "sessionId" to session.key).merge(
            filePreview(call.json.str("path").orEmpty(), call.json.str("cwd") ?: session.cwd, (call.json.long("maxBytes") ?: 1).toInt(),
                call.json.bool("metadataOnly") == true)))
    }

    // A file's bytes, plainly, while it is the version the preview named.
    cc("POST", "/api/v1/{engine}/file/content") { call ->
        val session = call.session()
        val path = call.json.str("path").orEmpty()
        val file = File(path).let { if (it.isAbsolute) it else File(call.json.str("cwd") ?: session.cwd, path) }
        if (!file.isFile) throw HttpError(404, "file_not_found")
        if (fingerprint(file) != call.json.str("sourceFingerprint")) throw HttpError(409, "file_changed")
        Reply.Bytes(200, "application/octet-stream", file.readBytes())
    }

    // ---- sends and turns ----
    cc("POST", "/api/v1/{engine}/attach") { call ->
        val bridge = call.live()
        val requested = call.json.str("sessionId") ?: "new"
        val key = if (requested == "new") newId() else requested
        bridge.session(key, call.json.str("cwd").orEmpty())
        ok("ok" to true, "createdSessionId" to if (requested == "new") key else null, "e2eKeyReady" to true)
    }
    cc("POST", "/api/v1/{engine}/send") { call ->
        val session = call.session()
        val requestId = call.json.str("requestId") ?: newId()
        call.json.str("cwd")?.let { session.cwd = it }
        call.live().turn(session, requestId, call.json.str("content").orEmpty())
        ok("requestId" to requestId, "delivered" to true, "intent" to obj("state" to "delivered", "safeToRetry" to false))
    }
    post("/api/v1/codex/create-turn") { call ->
        val bridge = call.live()
        val intentId = call.json.str("intentId") ?: newId()
        val session = bridge.session(newId(), call.json.str("cwd").orEmpty())
        call.json.str("model")?.let { session.model = it }
        call.user().docs["codex-intent:$intentId"] =
            obj("intentId" to intentId, "threadId" to session.key, "state" to "delivered", "deliveryOwner" to "bridge", "safeToRetry" to false)
        bridge.turn(session, intentId, call.json.str("content").orEmpty())
        ok("intentId" to intentId, "createdSessionId" to session.key, "delivered" to true,
            "intent" to obj("state" to "delivered", "safeToRetry" to false, "deliveryOwner" to "bridge"))
    }
    get("/api/v1/codex/intents/{id}") { call ->
        ok("intent" to (call.user().docs["codex-intent:${call.params[0]}"] ?: throw HttpError(404, "intent_not_found")))
    }
    cc("GET", "/api/v1/{engine}/stream") { call ->
        // The `__sessions__` channel tells the session list when it changed.
        if (call.query["sessionId"] == "__sessions__") {
            val changes = call.live().changes
            return@cc Reply.Stream { sse -> changes.stream(sse, changes.last) { seq, e ->
                sse.event(if (e.str("type") == "bridge_pending") e
                    else obj("type" to "cc_event", "kind" to e.str("kind"), "sessionId" to "__sessions__", "payload" to obj()), id = seq)
            } }
        }
        val session = call.session()
        val after = call.query["afterSeq"]?.toLongOrNull() ?: 0
        val computer = call.user().computer
        Reply.Stream { sse -> session.feed.stream(sse, after) { seq, e -> sse.event(computer.seal(call.engine(), e), id = seq) } }
    }
    cc("POST", "/api/v1/{engine}/answer") { call ->
        val session = call.session()
        val answer = call.json.objOrNull("updatedInput") ?: obj()
        if (!call.live().resolve(session, call.json.str("controlRequestId").orEmpty(), true, answer)) throw HttpError(404, "control_request_not_found")
        ok()
    }
    cc("POST", "/api/v1/{engine}/deny") { call ->
        val session = call.session()
        val message = call.json.str("message") ?: "Denied"
        if (!call.live().resolve(session, call.json.str("controlRequestId").orEmpty(), false, obj("message" to message))) throw HttpError(404, "control_request_not_found")
        ok()
    }
    cc("POST", "/api/v1/{engine}/interrupt") { call ->
        val session = call.session()
        if (session.status != "running") return@cc ok("state" to "not_running", "requestId" to call.json.str("requestId"))
        session.interruptedTurn = session.activeTurn
        session.controls.keys.forEach { call.live().resolve(session, it, false, obj("message" to "interrupted")) }
        ok("state" to "interrupted", "requestId" to call.json.str("requestId"), "expectedTurnId" to call.json.str("expectedTurnId"))
    }
    post("/api/v1/cc/watch") { call -> call.user(); ok() }
    cc("POST", "/api/v1/{engine}/device-tool-result") { call ->
        val waiting = call.user().bridge(call.engine()).deviceCalls[call.json.str("callId").orEmpty()] ?: throw HttpError(404, "call_not_found")
        waiting.complete(call.json)
        ok()
    }
    for (action in listOf("unwatch", "detach", "report-undelivered")) {
        cc("POST", "/api/v1/{engine}/$action") { call -> call.user(); ok() }
    }
    cc("POST", "/api/v1/{engine}/ask-user/answer") { call -> call.user(); ok("matched" to false) }
    get("/api/v1/codex/control/pending") { call ->
        ok("controls" to call.session().controls.values.map { (request, _) ->
            obj("controlRequestId" to request.str("controlRequestId"), "state" to "open", "displayPayload" to request.getAsJsonObject("input"),
                "routeEvidence" to obj())
        })
    }
    post("/api/v1/codex/control/respond") { call ->
        val session = call.session()
        val allowed = call.json.has("updatedInput")
        val answer = call.json.objOrNull("updatedInput") ?: obj("message" to (call.json.str("message") ?: "Denied"))
        val found = call.live().resolve(session, call.json.str("controlRequestId").orEmpty(), allowed, answer)
        ok("ok" to found, "status" to if (found) "applied" else "not_found", "error" to if (found) null else "No pending request")
    }

    // ---- codex: the observation, steering and the queue, goal, settings, sub-agents ----
    post("/api/v1/codex/watch") { call ->
        val session = call.session()
        call.live().observe(session, session.activeTurn, session.status == "running")
        ok()
    }
    post("/api/v1/codex/steer-live") { call ->
        val session = call.session()
        if (session.status != "running") throw HttpError(409, "no_active_turn")
        session.steers += call.json.str("content").orEmpty()
        ok("ok" to true)
    }
    for (op in listOf("steer", "edit", "delete", "close")) post("/api/v1/codex/queue/$op") { call ->
        val session = call.session()
        val item = session.queue.firstOrNull { it.str("id") == call.json.str("itemId") }
        when (op) {
            "close" -> session.queue.clear()
            else -> {
                item ?: throw HttpError(404, "queue_item_not_found")
                if (op == "edit") item.addProperty("text", call.json.str("content").orEmpty())
                if (op != "edit") session.queue.remove(item)
                // Steering a queued send hands its text to the running turn.
                if (op == "steer") session.steers += item.str("text").orEmpty()
            }
        }
        call.live().queueStatus(session)
        ok("ok" to true)
    }
    // The protected-receipt calls: the body's intent may be an object or its JSON text; the answer is
    // given both plainly and as the receipt (`<prefix>_result` with the result as JSON text).
    fun receipt(call: Call, prefix: String, result: JsonObject) = reply(result.deepCopy().apply {
        addProperty("type", "${prefix}_result"); addProperty("sessionId", call.json.str("sessionId"))
        addProperty("requestId", call.json.str("requestId")); addProperty("action", call.json.str("action"))
        addProperty("result", result.toString())
    })
    fun Call.intent(): JsonObject = json.objOrNull("intent")
        ?: json.str("intent")?.let { runCatching { com.google.gson.JsonParser.parseString(it).asJsonObject }.getOrNull() } ?: json
    post("/api/v1/codex/goal") { call ->
        val session = call.session()
        val intent = call.intent()
        val current = session.goal
        val expected = intent.get("expectedUpdatedAt")?.takeIf { it.isJsonPrimitive }?.asDouble
        if (current != null && expected != null && expected != current.get("updatedAt").asDouble) {
            return@post receipt(call, "codex_goal", obj("status" to "conflict", "goal" to current))
        }
        val now = nowMs() / 1000.0
        session.goal = when (call.json.str("action")) {
            "clear" -> null
            "pause" -> current?.deepCopy()?.apply { addProperty("status", "paused"); addProperty("updatedAt", now) }
            "resume" -> current?.deepCopy()?.apply { addProperty("status", "active"); addProperty("updatedAt", now) }
            else -> obj("threadId" to session.key, "objective" to (intent.str("objective") ?: current?.str("objective").orEmpty()),
                "status" to "active", "tokenBudget" to null, "tokensUsed" to 0, "timeUsedSeconds" to 0,
                "createdAt" to (current?.get("createdAt")?.asDouble ?: now), "updatedAt" to now)
        }
        call.live().goalFrame(session)
        receipt(call, "codex_goal", obj("status" to "applied", "goal" to session.goal))
    }
    post("/api/v1/codex/session-settings") { call ->
        val session = call.session()
        val intent = call.intent()
        intent.objOrNull("selection")?.let { selection ->
            if (intent.str("expectedRevision") != session.settings.str("revision")) {
                return@post receipt(call, "codex_settings", obj("status" to "conflict", "settings" to session.settings))
            }
            session.settings = obj("model" to (selection.str("model") ?: Agent.MODEL), "effort" to selection.str("effort"),
                "serviceTier" to selection.str("serviceTier"), "revision" to ((session.settings.str("revision")?.toInt() ?: 0) + 1).toString(),
                "writable" to true)
            session.model = session.settings.str("model")!!
        }
        receipt(call, "codex_settings", obj("status" to "applied", "settings" to session.settings))
    }
    get("/api/v1/codex/subagent/transcript") { call ->
        val child = call.live().sessions[call.query["sessionId"].orEmpty()]?.takeIf { it.parent == call.query["parentSessionId"] }
            ?: throw HttpError(404, "session_not_found")
        val from = call.query["tail"]?.toIntOrNull()?.let { maxOf(0, child.entries.size - it) } ?: call.query["fromIndex"]?.toIntOrNull() ?: 0
        ok("parentSessionId" to child.parent, "sessionId" to child.key, "requestId" to call.query["requestId"], "startIndex" to from,
            "entries" to child.entries.drop(from).take(call.query["limit"]?.toIntOrNull() ?: child.entries.size), "total" to child.entries.size)
    }

    // ---- the agent's terminal: each line typed is a prompt ----
    cc("POST", "/api/v1/{engine}/term/start") { call ->
        val bridge = call.live()
        val session = bridge.session(call.json.str("sessionId") ?: newId(), call.json.str("cwd").orEmpty())
        ok("termId" to (call.json.str("termId") ?: newId("term-")), "sessionId" to session.key)
    }
    cc("POST", "/api/v1/{engine}/term/input") { call ->
        val session = call.session()
        val requestId = call.json.str("requestId") ?: newId()
        val line = call.json.str("data").orEmpty().trimEnd('\r', '\n')
        call.json.str("termId")?.let { call.live().terms[session.key] = it }
        if (line.isNotBlank()) {
            call.live().turn(session, requestId, line)
            // The typed line landed in the session: the phone may bind a new session's draft to it.
            call.live().frame(session, "delivery_outcome", obj("requestId" to requestId, "status" to "landed"))
        }
        ok("delivered" to true, "requestId" to requestId)
    }
    cc("POST", "/api/v1/{engine}/term/stop") { call -> call.session(); ok() }
    cc("POST", "/api/v1/{engine}/term/prompt-answer") { call ->
        val session = call.session()
        val id = call.json.str("promptId").orEmpty()
        if (!call.live().resolve(session, id, true, obj("optionIndex" to call.json.long("optionIndex")))) throw HttpError(404, "prompt_not_found")
        ok()
    }

    // ---- models, skills ----
    cc("GET", "/api/v1/{engine}/model") { call ->
        call.user()
        ok("ok" to true, "error" to null, "current" to obj("model" to Agent.MODEL),
            "available" to listOf(obj("model" to Agent.MODEL, "label" to "Echo (stand-in)")))
    }
    get("/api/v1/codex/model") { call ->
        call.user()
        ok("ok" to true, "error" to null, "available" to listOf(obj("model" to Agent.MODEL, "label" to "Echo (stand-in)",
            "displayName" to "Echo (stand-in)", "effort" to null, "desc" to null, "serviceTiers" to listOf<Any>())))
    }
    post("/api/v1/cc/set-model") { call -> call.session().model = call.json.str("model") ?: Agent.MODEL; ok() }
    // The stand-in agents have no plan limits to report: no usage windows (Cursor's included usage: CursorRoutes).
    for (engine in listOf("cc", "codex")) get("/api/v1/$engine/usage") { call ->
        call.user()
        ok("sourceDeviceId" to (call.query["deviceId"] ?: Computers.ID), "windows" to listOf<Any>(), "observedAt" to nowMs() / 1000.0, "stale" to false)
    }
    // The project's commands and skills, read from its folder on the stand-in computer.
    fun skills(call: Call): Reply {
        call.user()
        val root = File(call.query["cwd"] ?: return ok("skills" to listOf<Any>(), "commands" to listOf<Any>()), ".claude")
        fun firstLine(f: File) = f.readLines().firstOrNull { it.isNotBlank() }?.trim()?.removePrefix("#")?.trim()
        val commands = File(root, "commands").listFiles { f -> f.extension == "md" }.orEmpty().sortedBy { it.name }
            .map { obj("name" to it.nameWithoutExtension, "description" to firstLine(it), "scope" to "project") }
        val skills = File(root, "skills").listFiles { f -> File(f, "SKILL.md").isFile }.orEmpty().sortedBy { it.name }
            .map { obj("name" to it.name, "description" to firstLine(File(it, "SKILL.md")), "source" to "project") }
        return ok("skills" to skills, "commands" to commands)
    }
    cc("GET", "/api/v1/{engine}/skills") { call -> skills(call) }
    cc("GET", "/api/v1/{engine}/cloud-skills") { call -> skills(call) }
    for (engine in listOf("cursor", "grok")) get("/api/v1/$engine/cloud-skills") { call -> skills(call) }

    // ---- Grok ----
    fun Call.grok(): Bridge = user().bridge("grok")
    fun Call.grokSession(): EngineSession = grok().sessions[params[0]] ?: throw HttpError(404, "session_not_found")
    fun EngineSession.grokJson() = obj("key" to key, "displayName" to (title ?: key.take(8)), "status" to status, "cwd" to cwd,
        "presence" to if (status == "running") "working" else "idle", "activity" to if (status == "running") "responding" else "idle",
        "updatedAt" to updatedAt, "lastActiveAt" to updatedAt, "totalMessages" to entries.size, "model" to model,
        "effort" to effort, "permissionMode" to permissionMode, "hasUnreadTurn" to unread, "sourceDeviceId" to Computers.ID)
    /**
     * A grok stream: the `{seq, kind, payload}` events after [after], `watch_ok` first (at the feed's head; the list's
     * at 0, since the app reads a watch_ok as the open session's cursor and the list numbers its own events).
     * [opened] runs once the watch_ok is out.
     */
    fun grokStream(feed: Feed, after: Long, head: Long = feed.last, opened: () -> Unit = {}) = Reply.Stream { sse ->
        sse.event(obj("seq" to head, "kind" to "watch_ok", "payload" to obj()), id = head)
        opened()
        feed.stream(sse, after) { seq, e -> sse.event(e.deepCopy().apply { addProperty("seq", seq) }, id = seq) }
    }

    get("/api/v1/grok/bridge") { call -> val online = call.grok().online; ok("online" to online, "ready" to online) }
    // A weekly allowance of 50 prompts: each prompt the account sent Grok (a user turn) uses 2 percent; it resets on Monday.
    get("/api/v1/grok/usage") { call ->
        val used = minOf(100, 2 * call.grok().sessions.values.sumOf { s -> s.entries.count { it.str("kind") == "user" } })
        val utc = java.time.ZoneOffset.UTC
        val reset = java.time.LocalDate.now(utc).with(java.time.temporal.TemporalAdjusters.next(java.time.DayOfWeek.MONDAY)).atStartOfDay(utc).toEpochSecond()
        ok("window" to obj("id" to "weekly", "usedPercent" to used, "remainingPercent" to 100 - used, "resetsAt" to reset))
    }
    get("/api/v1/grok/sessions") { call ->
        val bridge = call.grok()
        ok("sessions" to bridge.sessions.values.sortedByDescending { it.updatedAt }.map { it.grokJson() },
            "bridgeOnline" to bridge.online, "ready" to bridge.online, "sourceDeviceId" to Computers.ID)
    }
    post("/api/v1/grok/sessions") { call ->
        val bridge = call.grok()
        if (!bridge.online) return@post ok("ok" to false, "error" to "bridge_offline")
        val session = bridge.session(newId(), call.json.str("cwd").orEmpty())
        call.json.str("model")?.let { session.model = it }
        call.json.str("permissionMode")?.let { session.permissionMode = it }
        session.effort = call.json.str("effort")
        bridge.changes.add(obj("kind" to "sessions_changed"))
        ok("ok" to true, "sessionId" to session.key, "delivered" to true)
    }
    post("/api/v1/grok/sessions/{id}/title") { call ->
        val session = call.grokSession()
        session.title = call.json.str("title")
        ok("title" to session.title)
    }
    post("/api/v1/grok/sessions/{id}/send") { call ->
        val session = call.grokSession()
        if (!call.grok().online) return@post ok("delivered" to false, "error" to "bridge_offline")
        call.grok().grokTurn(session, call.json.str("requestId") ?: newId(), call.json.str("content").orEmpty())
        ok("delivered" to true)
    }
    get("/api/v1/grok/sessions/{id}/history") { call ->
        val session = call.grokSession()
        val turns = synchronized(session) { session.entries.toList() }
        val from = call.query["tail"]?.toIntOrNull()?.let { maxOf(0, turns.size - it) }
            ?: call.query["fromIndex"]?.toIntOrNull() ?: 0
        val page = turns.drop(from).take(call.query["limit"]?.toIntOrNull() ?: turns.size)
        ok("historyFormat" to 2, "sessionId" to session.key, "outcome" to if (turns.isEmpty()) "empty" else "ready",
            "source" to obj("kind" to "chat_history", "epoch" to server.epoch, "revision" to turns.size),
            "capabilities" to obj("historyMedia" to false, "sourceCursor" to false),
            "turns" to page, "startIndex" to from, "endIndex" to from + page.size, "atTail" to (from + page.size >= turns.size),
            "total" to turns.size, "hasOlder" to (from > 0), "bodyComplete" to true)
    }
    post("/api/v1/grok/sessions/{id}/history-media") { call -> call.grokSession(); ok("items" to listOf<Any>()) }
    get("/api/v1/grok/sessions/{id}/watch") { call ->
        val session = call.grokSession()
        // A prompt still waiting is asked again past the new watcher's cursor, as the computer re-asks a phone that just connected.
        grokStream(session.feed, call.query["after"]?.toLongOrNull() ?: 0) {
            session.controls.values.forEach { (request, _) -> session.feed.add(obj("kind" to "control_request", "payload" to request)) }
        }
    }
    get("/api/v1/grok/watch") { call -> grokStream(call.grok().changes, call.query["after"]?.toLongOrNull() ?: 0, head = 0) }
    get("/api/v1/grok/sessions/{id}/stream") { call ->
        val feed = call.grokSession().feed
        ok("events" to feed.after(call.query["after"]?.toLongOrNull() ?: 0, 0).map { (seq, e) -> e.deepCopy().apply { addProperty("seq", seq) } })
    }
    post("/api/v1/grok/sessions/{id}/permission-mode") { call ->
        call.grokSession().permissionMode = call.json.str("permissionMode") ?: throw HttpError(400, "mode_required")
        ok("ok" to true)
    }
    post("/api/v1/grok/sessions/{id}/permission") { call ->
        val answer = call.grokSession().controls[call.json.str("promptId").orEmpty()]?.second ?: throw HttpError(404, "prompt_not_found")
        answer.complete((call.json.bool("allow") == true) to obj())
        ok("ok" to true, "confirmed" to true)
    }
    post("/api/v1/grok/sessions/{id}/cancel") { call ->
        val session = call.grokSession()
        val running = session.status == "running"
        if (running) session.interruptedTurn = session.activeTurn
        session.controls.values.forEach { it.second.complete(false to obj()) }
        ok("cancelled" to running)
    }
    post("/api/v1/grok/sessions/{id}/seen") { call -> call.grokSession().unread = false; ok() }
    get("/api/v1/grok/listdir") { call -> listdir(call) }

    // ---- the Computer agent: a send is answered in the same call ----
    fun Call.computer(): Bridge = user().bridge("computer")
    fun EngineSession.computerJson() = obj("id" to key, "title" to title, "updatedAt" to java.time.Instant.parse(updatedAt).toEpochMilli() / 1000.0,
        "sourceDeviceId" to Computers.ID, "machineId" to Computers.ID, "revision" to entries.size, "messages" to entries.toList())
    get("/api/v1/computer/status") { call ->
        val bridge = call.computer()
        ok("ok" to true, "online" to bridge.online, "hasSyncedPaper" to bridge.sessions.isNotEmpty(),
            "lastFocusedSessionId" to bridge.sessions.values.maxByOrNull { it.updatedAt }?.key, "protocolVersion" to 2, "machineId" to Computers.ID,
            "capabilities" to obj("events" to false, "queue" to false, "questions" to true, "approvals" to true, "steer" to false, "promptMedia" to false))
    }
    get("/api/v1/computer/sessions") { call ->
        val bridge = call.computer()
        ok("ok" to true, "online" to bridge.online, "sessions" to bridge.sessions.values.sortedByDescending { it.updatedAt }.map {
            it.computerJson().apply { remove("messages") }
        })
    }
    get("/api/v1/computer/sessions/{id}") { call ->
        val bridge = call.computer()
        val session = bridge.sessions[call.params[0]] ?: throw HttpError(404, "session_not_found")
        ok("online" to bridge.online, "session" to session.computerJson(), "pendingInteractions" to session.controls.values.map { it.first })
    }
    delete("/api/v1/computer/sessions/{id}") { call -> call.computer().sessions.remove(call.params[0]); ok() }
    post("/api/v1/computer/send") { call ->
        val bridge = call.computer()
        if (!bridge.online) throw HttpError(503, "computer_offline")
        val session = bridge.session(call.json.str("sessionId") ?: newId())
        val text = call.json.str("text").orEmpty()
        if (session.title == null) session.title = text.take(40)
        // "run: X" asks leave to run X; the answer (see interact) adds the outcome.
        val command = text.trim().takeIf { it.startsWith("run:") }?.removePrefix("run:")?.trim()
        val reply = if (command == null) Agent.reply(text) else "Asking leave to run: $command"
        if (command != null) newId("approval-").let { id -> session.controls[id] = obj("kind" to "approval", "id" to id,
            "kernelEpoch" to "kernel-${server.epoch}", "toolName" to "Terminal", "reason" to command) to java.util.concurrent.CompletableFuture() }
        session.entries += obj("id" to newId(), "role" to "user", "text" to text, "sentAt" to nowMs())
        session.entries += obj("id" to newId(), "role" to "assistant", "text" to reply, "sentAt" to nowMs())
        // "delegate: X" hands X to the computer as a link task, which asks leave before it runs.
        text.trim().takeIf { it.startsWith("delegate:") }?.removePrefix("delegate:")?.trim()?.let { job ->
            val taskId = "lt_" + newId().replace("-", "").take(24)
            val interactionId = newId("link-approval-")
            val now = nowMs().toDouble()
            val task = obj("linkTaskId" to taskId, "status" to "needs_human", "source" to obj("deviceId" to call.deviceId, "name" to "Phone"),
                "target" to obj("deviceId" to Computers.ID, "name" to Computers.NAME), "revision" to 1, "createdAt" to now, "updatedAt" to now,
                "card" to obj("v" to 1, "revision" to 1, "observedAt" to now, "title" to job, "needsHuman" to obj("kind" to "approval",
                    "interactionId" to interactionId, "kernelEpoch" to "kernel-${server.epoch}", "toolName" to "Terminal", "reason" to job)),
                "interaction" to obj("interactionId" to interactionId, "kind" to "approval", "state" to "pending"))
            call.user().docs["link-task:$taskId"] = task
            session.entries += obj("id" to newId(), "role" to "assistant", "text" to "Handed to ${Computers.NAME}: $job", "card" to "tool",
                "sentAt" to nowMs(), "link" to obj("v" to 1, "kind" to "delegate", "linkTaskId" to taskId, "targetName" to Computers.NAME, "task" to task))
        }
        session.updatedAt = nowIso()
        ok("ok" to true, "sessionId" to session.key, "text" to reply, "accepted" to true, "queued" to 0, "engine" to "computer")
    }
    // A link task: read now or held until it passes afterRevision (up to waitMs), answered through interact.
    get("/api/v1/computer-link/tasks/{id}") { call ->
        val key = "link-task:${call.params[0]}"
        val docs = call.user().docs
        val after = call.query["afterRevision"]?.toLongOrNull()
        val end = System.currentTimeMillis() + (call.query["waitMs"]?.toLongOrNull() ?: 0)
        fun revision() = (docs[key] as? JsonObject)?.long("revision") ?: 0
        while (after != null && revision() <= after && System.currentTimeMillis() < end) Thread.sleep(50)
        val task = docs[key] as? JsonObject ?: throw HttpError(404, "task_not_found")
        ok("task" to task, "changed" to (after == null || revision() > after))
    }
    post("/api/v1/computer/interact") { call ->
        call.json.str("linkTaskId")?.let { id ->
            val docs = call.user().docs
            val task = docs["link-task:$id"] as? JsonObject ?: throw HttpError(404, "task_not_found")
            val asked = task.objOrNull("card")?.objOrNull("needsHuman") ?: throw HttpError(409, "interaction_not_pending")
            if (task.objOrNull("interaction")?.str("state") != "pending" || asked.str("interactionId") != call.json.str("interactionId"))
                throw HttpError(409, "interaction_not_pending")
            val allowed = call.json.objOrNull("response")?.str("decision")?.startsWith("allowed") == true
            val revision = (task.long("revision") ?: 0) + 1
            val now = nowMs().toDouble()
            docs["link-task:$id"] = task.deepCopy().merge(obj("status" to if (allowed) "completed" else "failed", "revision" to revision,
                "updatedAt" to now, "endedAt" to now, "interaction" to task.objOrNull("interaction")!!.deepCopy().merge(obj("state" to "answered", "handledBy" to "phone")),
                "card" to obj("v" to 1, "revision" to revision, "observedAt" to now, "title" to asked.str("reason"),
                    "result" to "${if (allowed) "Ran" else "Denied"}: ${asked.str("reason")}")))
            return@post ok("handledBy" to "link")
        }
        val session = call.computer().sessions[call.json.str("sessionId").orEmpty()] ?: return@post ok("handledBy" to null)
        val (request, _) = session.controls[call.json.str("interactionId").orEmpty()] ?: throw HttpError(409, "interaction_not_pending")
        if (request.str("kernelEpoch") != call.json.str("kernelEpoch")) throw HttpError(409, "kernel_epoch_changed")
        session.controls.remove(request.str("id"))
        val allowed = call.json.objOrNull("response")?.str("decision")?.startsWith("allowed") == true
        session.entries += obj("id" to newId(), "role" to "assistant", "text" to "${if (allowed) "Ran" else "Denied"}: ${request.str("reason")}", "sentAt" to nowMs())
        session.updatedAt = nowIso()
        ok("handledBy" to "session")
    }

    // ---- the session the stand-in computer worked in last, for the focus hint ----
    post("/api/v1/computer-focus") { call ->
        val user = call.user()
        if (call.json.str("deviceId") != Computers.ID) return@post ok("focus" to null)
        val last = listOf("cc", "codex", "cursor", "grok").flatMap { e -> user.bridge(e).sessions.values.map { e to it } }
            .maxByOrNull { it.second.updatedAt }
        ok("focus" to last?.let { (engine, session) ->
            obj("engine" to if (engine == "cc") "claude" else engine, "sessionId" to session.key, "sourceDeviceId" to Computers.ID,
                "idleSeconds" to (nowMs() - java.time.Instant.parse(session.updatedAt).toEpochMilli()) / 1000.0, "observedAt" to nowMs())
        })
    }
}
