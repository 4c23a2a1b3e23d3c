// Stand-in server (not the real service): Cursor's agent on the stand-in computer. Sessions keep
// an event log of `cursor_event` frames (numbered, one epoch) that the replaying event stream and
// the history pages serve; a prompt is answered with a reply computed from it (see [Agent]).
package com.belmevo.stubs.server

import com.google.gson.JsonObject
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

private const val CURSOR_EPOCH = "epoch-1"
private const val CURSOR_REVISION = "rev-1"

/** The agent's model in three efforts (the app reads a model id's "-low"/"-high" suffix as its effort). */
private val CURSOR_MODELS = listOf("low", "medium", "high").map { "${Agent.MODEL}-$it" }

/** Appends a `cursor_event` to the session's log (numbered by the feed). */
private fun EngineSession.cursorEvent(kind: String, payload: JsonObject, intentId: String? = null) {
    synchronized(this) {
        feed.add(obj("type" to "cursor_event", "sessionId" to key, "kind" to kind, "payload" to payload, "intentId" to intentId,
            "cursorStreamSequence" to feed.last + 1, "cursorStreamEpoch" to CURSOR_EPOCH, "sourceDeviceId" to Computers.ID))
    }
}

/**
 * Tasks the app creates run on the computer's agent CLI (ACP); a session keyed "desktop:..." is a thread of the
 * Cursor app on the computer (Desktop Bridge), which its sidebar can pin and archive.
 */
private fun EngineSession.cursorJson() = obj(
    "sessionId" to key, "id" to key, "title" to (title ?: "New task"), "workspace" to cwd, "sourceDeviceId" to Computers.ID,
    "updatedAt" to updatedAt, "status" to if (status == "running") "working" else "idle", "model" to model, "mode" to mode,
    "runtimeKind" to "acp", "protocol" to "acp", "capabilityRevision" to CURSOR_REVISION, "pinned" to pinned, "archived" to archived,
    "latestEventSequence" to feed.last, "controllable" to true, "surface" to "desktop",
).apply {
    if (key.startsWith("desktop:")) merge(obj("runtimeKind" to "desktop", "protocol" to "desktop_bridge", "historyKind" to "cursor_desktop",
        "desktopCanList" to true, "desktopCanSend" to true, "desktopCanRespondToPermission" to true))
}

/** A prompt: the user's text, then the agent's reply in pieces and the delivery; "run: X" asks for permission first. */
private fun EngineSession.cursorTurn(intentId: String, content: String) {
    status = "running"
    updatedAt = nowIso()
    if (title == null) title = content.trim().take(40).ifEmpty { null }
    thread(isDaemon = true, name = "stand-in-cursor") {
        cursorEvent("content", obj("sessionUpdate" to "user_message_chunk", "content" to obj("type" to "text", "text" to content),
            "intentId" to intentId, "sentAt" to nowIso()), intentId)
        cursorEvent("activity", obj("state" to "working"), intentId)
        val command = content.trim().takeIf { it.startsWith("run:") }?.removePrefix("run:")?.trim()
        val reply = if (command == null) Agent.reply(content) else {
            val requestId = "perm-${newId()}"
            val answer = java.util.concurrent.CompletableFuture<Pair<Boolean, JsonObject>>()
            controls[requestId] = obj("requestId" to requestId, "sessionId" to key, "kind" to "permission", "title" to "Run $command") to answer
            cursorEvent("permission", obj("requestId" to requestId, "sessionId" to key, "title" to "Run $command",
                "toolCall" to obj("title" to "Run $command"), "options" to listOf(obj("optionId" to "allow", "label" to "Allow"),
                    obj("optionId" to "reject", "label" to "Reject"))), intentId)
            val (allowed, _) = runCatching { answer.get(10, TimeUnit.MINUTES) }.getOrDefault(false to obj())
            controls.remove(requestId)
            cursorEvent("control_receipt", obj("requestId" to requestId), intentId)
            if (allowed) "Ran: $command" else "Denied: $command"
        }
        for (piece in Agent.chunks(reply)) {
            if (interruptedTurn == intentId) break
            cursorEvent("content", obj("sessionUpdate" to "agent_message_chunk", "content" to obj("type" to "text", "text" to piece),
                "intentId" to intentId), intentId)
            Agent.pause()
        }
        status = "idle"
        updatedAt = nowIso()
        cursorEvent("delivery", obj("state" to "completed", "intentId" to intentId,
            "stopReason" to if (interruptedTurn == intentId) "cancelled" else "end_turn"), intentId)
    }
}

fun cursorRoutes(server: StandInServer) = Routes().apply {
    fun Call.cursor(): Bridge = server.user(this).bridge("cursor")
    fun Call.session(): EngineSession = cursor().sessions[params[0]] ?: throw HttpError(404, "session_not_found")

    val status = { call: Call ->
        val online = call.cursor().online
        ok("serviceReady" to online, "reason" to if (online) null else "cursor_bridge_not_connected", "selectedDeviceId" to Computers.ID, "selectedRuntime" to obj("runtimeKind" to "acp",
            "runtimeReady" to online, "deviceId" to Computers.ID, "capabilities" to obj("revision" to CURSOR_REVISION, "protocolVersion" to 1,
                "modeIds" to listOf("agent", "plan", "ask"), "modelIds" to listOf(Agent.MODEL), "supports" to obj("worktree" to true, "images" to true),
                "supported" to true, "configured" to true, "connected" to online, "canList" to true, "canSend" to online, "canCreate" to online,
                "canCancel" to online, "canRespondToPermission" to true, "canRespondToQuestion" to true, "canRespondToPlan" to true)))
    }
    get("/api/v1/cursor/bridge", status)
    get("/api/v1/cursor/status", status)
    get("/api/v1/cursor/models") { call ->
        call.cursor()
        ok("models" to CURSOR_MODELS.map { obj("id" to it, "label" to "Echo (stand-in) ${it.substringAfterLast('-').replaceFirstChar(Char::uppercase)}") })
    }
    // Included usage: a $20 monthly allowance of which each prompt sent (one delivery receipt) spends 4 cents; no
    // plan windows.
    get("/api/v1/cursor/usage") { call ->
        val remaining = maxOf(0, 2000 - 4 * call.cursor().receipts.size)
        val reset = java.time.LocalDate.now(java.time.ZoneOffset.UTC).withDayOfMonth(1).plusMonths(1).atStartOfDay(java.time.ZoneOffset.UTC).toEpochSecond()
        ok("sourceDeviceId" to (call.query["deviceId"] ?: Computers.ID), "windows" to listOf<Any>(), "observedAt" to nowMs() / 1000.0, "stale" to false,
            "window" to obj("remainingCents" to remaining, "limitCents" to 2000, "resetsAt" to reset))
    }
    get("/api/v1/cursor/sessions") { call -> ok("sessions" to call.cursor().sessions.values.sortedByDescending { it.updatedAt }.map { it.cursorJson() }) }
    post("/api/v1/cursor/sessions/refresh") { call ->
        ok("refresh" to obj("sourceDeviceId" to Computers.ID, "requestId" to newId(), "native" to "verified"),
            "sessions" to call.cursor().sessions.values.sortedByDescending { it.updatedAt }.map { it.cursorJson() })
    }
    get("/api/v1/cursor/sessions/{id}") { call -> ok("session" to call.session().cursorJson()) }
    get("/api/v1/cursor/sessions/{id}/binding") { call -> call.session(); ok() }
    post("/api/v1/cursor/sessions/{id}/pin") { call -> call.session().pinned = call.json.bool("pinned") ?: false; ok() }
    post("/api/v1/cursor/sessions/{id}/archive") { call -> call.session().archived = call.json.bool("archived") ?: false; ok() }
    get("/api/v1/cursor/inbox") { call ->
        ok("requests" to call.cursor().sessions.values.flatMap { s -> s.controls.values.map { it.first } })
    }

    // Create (the provisional id "cursor-new:<intent>" becomes a real session) and prompt.
    fun submit(call: Call, session: EngineSession, provisional: String?): Reply {
        val bridge = call.cursor()
        if (!bridge.online) throw HttpError(503, obj("error" to "bridge_offline", "safeToRetry" to true))
        val intentId = call.json.str("intentId") ?: throw HttpError(400, "intent_required")
        // A model the agent doesn't have leaves it on its own.
        call.json.str("model")?.takeIf { it in CURSOR_MODELS }?.let { session.model = it }
        val receipt = obj("intentId" to intentId, "sessionId" to (provisional ?: session.key), "sourceDeviceId" to Computers.ID,
            "state" to "acceptedByACP", "canonicalSessionId" to session.key, "safeToRetry" to false, "updatedAt" to nowIso())
        bridge.receipts[intentId] = receipt
        if (call.json.bool("prepareOnly") != true) {
            session.activeTurn = intentId
            session.cursorTurn(intentId, call.json.str("content").orEmpty())
        }
        return ok("ok" to true, "receipt" to receipt)
    }
    post("/api/v1/cursor/sessions") { call ->
        submit(call, call.cursor().session(newId(), call.json.str("cwd").orEmpty()), call.json.str("provisionalSessionId"))
    }
    post("/api/v1/cursor/sessions/{id}/prompt") { call -> submit(call, call.session(), null) }
    get("/api/v1/cursor/deliveries/{intent}") { call ->
        val bridge = call.cursor()
        val receipt = bridge.receipts[call.params[0]] ?: throw HttpError(404, "delivery_not_found")
        val session = bridge.sessions[receipt.str("canonicalSessionId")]
        val done = session == null || session.activeTurn != call.params[0] || session.status != "running"
        ok("receipt" to receipt.deepCopy().apply { if (done) addProperty("state", "completed") })
    }

    // The event log: replay after N, the replay mark, then live frames.
    get("/api/v1/cursor/sessions/{id}/events") { call ->
        val session = call.session()
        val after = call.query["after"]?.toLongOrNull() ?: 0
        Reply.Stream(mapOf("x-cursor-replay" to "atomic-v1")) { sse ->
            val through = session.feed.last
            session.feed.after(after, 0).filter { it.first <= through }.forEach { (seq, e) -> sse.event(e, id = seq) }
            sse.event(obj("type" to "cursor_replay_complete", "sessionId" to session.key, "complete" to true, "through" to through,
                "streamEpoch" to CURSOR_EPOCH))
            session.feed.stream(sse, through)
        }
    }
    get("/api/v1/cursor/sessions/{id}/history") { call ->
        val session = call.session()
        val all = session.feed.after(0, 0)
        val before = call.query["before"]?.toLongOrNull()
        if (before != null) {
            val page = all.filter { it.first < before }.takeLast(100)
            return@get ok("direction" to "backward", "hasMore" to ((page.firstOrNull()?.first ?: 1) > 1), "streamEpoch" to CURSOR_EPOCH,
                "events" to page.map { (seq, e) -> obj("sequence" to seq, "frame" to e) })
        }
        val after = call.query["after"]?.toLongOrNull() ?: 0
        val through = call.query["through"]?.toLongOrNull() ?: session.feed.last
        ok("events" to all.filter { it.first in (after + 1)..through }.map { (seq, e) -> obj("sequence" to seq, "frame" to e) },
            "streamEpoch" to CURSOR_EPOCH, "hasMore" to false, "through" to through, "complete" to true)
    }
    post("/api/v1/cursor/sessions/{id}/history/refresh") { call -> call.session(); ok() }

    // Answers, cancel, config, review.
    post("/api/v1/cursor/requests/{id}/respond") { call ->
        val bridge = call.cursor()
        val session = bridge.sessions[call.json.str("sessionId").orEmpty()] ?: throw HttpError(404, "session_not_found")
        val result = call.json.get("result")?.toString().orEmpty()
        val allowed = result.contains("allow", ignoreCase = true) && !result.contains("reject", ignoreCase = true)
        session.controls.remove(call.params[0])?.second?.complete(allowed to obj()) ?: throw HttpError(404, "request_not_found")
        ok()
    }
    post("/api/v1/cursor/sessions/{id}/cancel") { call ->
        val session = call.session()
        if (session.status == "running") session.interruptedTurn = session.activeTurn
        session.controls.values.forEach { it.second.complete(false to obj()) }
        session.cursorEvent("activity", obj("state" to "idle"))
        ok()
    }
    put("/api/v1/cursor/sessions/{id}/config") { call ->
        val session = call.session()
        when (call.json.str("configId")) {
            "model" -> session.model = call.json.str("value")?.takeIf { it in CURSOR_MODELS } ?: throw HttpError(400, "unknown_model")
            "mode" -> call.json.str("value")?.let { session.mode = it }
        }
        session.updatedAt = nowIso()
        ok()
    }
    // Review: the stand-in agent changes no files, so the diff is empty; each session's branch has one pull
    // request (its head is the latest event) until it is merged, and a merge must name that head and the token.
    val merged = java.util.concurrent.ConcurrentHashMap.newKeySet<String>()
    val mergeTokens = java.util.concurrent.ConcurrentHashMap<String, Pair<String, String>>()
    fun EngineSession.scmResult(requestId: String?, operation: String?) {
        val pull = if (key in merged) null else obj("number" to (key.hashCode() and 0xffff) + 1, "headRefOid" to "head-${feed.last}",
            "url" to "https://stand-in.invalid/pull/$key")
        val token = pull?.let { newId().also { mergeTokens[key] = pull.str("headRefOid")!! to it } }
        synchronized(this) {
            feed.add(obj("type" to "cursor_scm_result", "sessionId" to key, "requestId" to requestId, "operation" to operation,
                "result" to obj("status" to obj("changed" to 0), "diff" to obj("text" to ""), "pullRequest" to pull,
                    "mergeConfirmationToken" to token),
                "cursorStreamSequence" to feed.last + 1, "cursorStreamEpoch" to CURSOR_EPOCH, "sourceDeviceId" to Computers.ID))
        }
    }
    post("/api/v1/cursor/sessions/{id}/scm") { call ->
        call.session().scmResult(call.json.str("requestId"), call.json.str("operation"))
        ok()
    }
    post("/api/v1/cursor/sessions/{id}/review/merge") { call ->
        val session = call.session()
        val input = call.json.objOrNull("input") ?: throw HttpError(400, "input_required")
        if (session.key in merged) throw HttpError(409, "already_merged")
        if (input.str("expectedHeadSha") to input.str("confirmationToken") != mergeTokens[session.key])
            throw HttpError(409, "merge_confirmation_stale")
        merged += session.key
        mergeTokens.remove(session.key)
        ok("merged" to true)
    }
    get("/api/v1/cursor/listdir") { call -> call.cursor(); listdir(call) }
    for (engine in listOf("cursor", "grok")) post("/api/v1/$engine/file/preview") { call ->
        val session = server.user(call).bridge(engine).sessions[call.json.str("sessionId").orEmpty()] ?: throw HttpError(404, "session_not_found")
        reply(obj("type" to "cc_file_result", "requestId" to call.json.str("requestId"), "sessionId" to session.key).merge(
            filePreview(call.json.str("path").orEmpty(), call.json.str("cwd") ?: session.cwd, (call.json.long("maxBytes") ?: 1).toInt(),
                call.json.bool("metadataOnly") == true)))
    }
}
