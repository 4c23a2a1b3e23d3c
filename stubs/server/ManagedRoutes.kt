// Stand-in server (not the real service): the managed agents of the stand-in computer (Kimi,
// OpenCode, Antigravity, Pi and the DeepSeek harness). Each engine answers the app's RPC envelope
// (`<wire>_request` → `<wire>_result`) from the sessions it keeps in memory and streams its
// events (`<wire>_event`) on the device's watch; replies are computed from the message (see [Agent]).
package com.belmevo.stubs.server

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.io.File
import kotlin.concurrent.thread

private val KIMI_FAMILY = setOf("kimi", "opencode", "antigravity")
val MANAGED = KIMI_FAMILY + setOf("pi", "dsh")

/** The events of one managed session, numbered from 1, and what a send streams into them. */
private class Managed(val wire: String, val bridge: Bridge, val ownerEpoch: String, val deviceId: String) {
    fun event(session: EngineSession, kind: String, payload: JsonObject): JsonObject = synchronized(session) {
        val event = obj("type" to "${wire}_event", "sourceDeviceId" to deviceId, "ownerEpoch" to ownerEpoch, "sessionId" to session.key,
            "seq" to session.entries.size + 1, "kind" to kind, "payload" to payload)
        if (wire == "pi") event.addProperty("sessionEpoch", session.epoch)
        session.entries += event
        bridge.changes.add(event)
        event
    }

    fun update(session: EngineSession, kind: String, text: String, operationId: String, extra: Pair<String, Any?>? = null) =
        event(session, "native", obj("kind" to "update", "notification" to obj("update" to obj(
            "sessionUpdate" to kind, "content" to obj("type" to "text", "text" to text), "sourceMessageId" to operationId,
            "sourcePartId" to "p1", *listOfNotNull(extra).toTypedArray()))))

    /** A Pi message names its entry in the session and, for the user's, the operation that sent it (so the app joins its own copy). */
    fun piMessage(session: EngineSession, role: String, text: String, operationId: String? = null) =
        event(session, "native", obj("message" to obj("role" to role, "content" to listOf(obj("type" to "text", "text" to text)), "timestamp" to nowMs(),
            "entryId" to "entry-${session.entries.size + 1}").apply { operationId?.let { addProperty("operationId", it) } }))

    /** A send: the user's input is recorded, then the agent's reply streams in pieces and the operation completes. */
    fun send(session: EngineSession, operationId: String, text: String, attachments: List<String> = emptyList()) {
        session.status = "running"
        session.activeTurn = operationId
        session.updatedAt = nowIso()
        if (session.title == null) session.title = text.trim().take(40).ifEmpty { null }
        if (wire == "pi") piMessage(session, "user", text, operationId)
        else update(session, "user_message_chunk", text, operationId, "sourceKind" to "owned_input")
        if (wire in KIMI_FAMILY) event(session, "native", obj("kind" to "delivery", "operationId" to operationId, "state" to "dispatching"))
        // The harness names its running operation (what a stop cancels) in the session's owner epoch.
        if (wire == "dsh") event(session, "operation", obj("operationId" to operationId, "state" to "dispatching", "sessionId" to session.key, "ownerEpoch" to ownerEpoch))
        thread(isDaemon = true, name = "stand-in-$wire") {
            val reply = (if (wire != "pi") permission(session, text) else null) ?: Agent.reply(text, attachments)
            if (wire == "pi") piMessage(session, "assistant", reply)
            else for (piece in Agent.chunks(reply)) {
                update(session, "agent_message_chunk", piece, "m-$operationId")
                Agent.pause()
            }
            session.status = "idle"
            session.updatedAt = nowIso()
            if (wire in KIMI_FAMILY || wire == "dsh") event(session, "native", obj("kind" to "delivery", "operationId" to operationId, "state" to "completed"))
            else event(session, "operation", obj("operationId" to operationId, "state" to "completed"))
        }
    }

    /** "run: X" has the agent ask leave to run X first; the answer, or a cancel, decides the reply. */
    private fun permission(session: EngineSession, text: String): String? {
        val command = text.trim().takeIf { it.startsWith("run:") }?.removePrefix("run:")?.trim() ?: return null
        val id = newId("perm-")
        val answer = java.util.concurrent.CompletableFuture<Pair<Boolean, JsonObject>>()
        // OpenCode names its choices once/reject and the command as the resource the leave covers.
        val options = if (wire == "opencode") listOf(obj("optionId" to "once", "name" to "Allow once"), obj("optionId" to "reject", "name" to "Reject"))
            else listOf(obj("optionId" to "allow", "name" to "Allow", "kind" to "allow_once"), obj("optionId" to "reject", "name" to "Reject", "kind" to "reject_once"))
        val request = obj("kind" to "permission", "requestId" to id, "params" to obj("sessionId" to session.key,
            "toolCall" to obj("title" to command, "kind" to "execute").apply { if (wire == "opencode") add("rawInput", obj("resources" to listOf(command))) },
            "options" to options))
        session.controls[id] = request to answer
        // A stop that came before the request stops it too.
        if (session.interruptedTurn == session.activeTurn) answer.complete(false to obj("cancelled" to true))
        event(session, "native", request)
        val (allowed, how) = runCatching { answer.get(10, java.util.concurrent.TimeUnit.MINUTES) }.getOrDefault(false to obj())
        session.controls.remove(id)
        event(session, "control_resolved", obj("requestId" to id))
        return when { how.bool("cancelled") == true -> "Stopped before running: $command"; allowed -> "Ran: $command"; else -> "Denied: $command" }
    }

    fun ref(session: EngineSession) = obj("sessionId" to session.key, "ownerEpoch" to ownerEpoch).apply {
        if (wire == "pi") addProperty("sessionEpoch", session.epoch)
    }

    fun open(cwd: String): EngineSession = bridge.session(newId(), cwd)

    /**
     * A Kimi-family session's settings: its model among the agent's two, and its mode; both change through config and mode.
     * The harness's capabilities tell what its host can do: stop the running operation.
     */
    fun configuration(session: EngineSession): JsonObject = if (wire == "dsh") obj("capabilities" to obj("conditionalCancel" to true))
        else if (wire !in KIMI_FAMILY) obj() else obj(
        "configOptions" to listOf(obj("id" to "model", "name" to "Model", "type" to "select", "currentValue" to session.model,
            "options" to listOf(Agent.MODEL, "${Agent.MODEL}-high").map { obj("value" to it, "name" to it.substringAfter('/')) })),
        "modes" to obj("currentModeId" to session.mode, "availableModes" to listOf("agent", "plan").map { obj("id" to it, "name" to it) }))

    /** The result of one RPC [kind] with [payload], on [sessionId] (a channel for the catalog calls). */
    fun rpc(kind: String, sessionId: String, payload: JsonObject): Any? {
        fun session() = bridge.sessions[payload.str("sessionId") ?: payload.str("nativeSessionId") ?: sessionId]
            ?: throw IllegalStateException("session_not_found")
        fun opened(session: EngineSession): JsonObject = when (wire) {
            "pi" -> obj("ref" to ref(session))
            "dsh" -> obj("ref" to ref(session), "configuration" to configuration(session))
            else -> obj("sessionId" to session.key)
        }
        return when (kind) {
            "catalog" -> obj("nextCursor" to null, "sessions" to bridge.sessions.values.sortedByDescending { it.updatedAt }.map {
                obj("sessionId" to it.key, "title" to it.title, "cwd" to it.cwd, "updatedAt" to it.updatedAt).apply {
                    if (wire == "pi") merge(obj("ref" to ref(it), "runtimeKind" to "rpc", "readOnly" to false, "sourceId" to it.key))
                }
            })
            "new" -> opened(open(payload.str("cwd").orEmpty()))
            "load" -> opened(session())
            "history" -> {
                val session = session()
                val since = payload.long("sinceSeq") ?: 0
                val events = session.entries.filter { (it.long("seq") ?: 0) > since }
                obj("ref" to ref(session), "asOfSeq" to session.entries.size, "seq" to session.entries.size, "events" to events,
                    "configuration" to configuration(session), "observationCurrent" to true,
                    "activeOperationId" to session.activeTurn.takeIf { session.status == "running" }, "pendingControls" to session.controls.values.map { it.first },
                    "controls" to listOf<Any>(), "queuedOperations" to listOf<Any>(), "ready" to true, "hasMoreBefore" to false,
                    "historyComplete" to true)
            }
            "native_history" -> if (wire == "pi") obj("available" to true, "messages" to session().entries.mapNotNull { e ->
                e.objOrNull("payload")?.objOrNull("message")?.let { m -> m.deepCopy().apply { addProperty("entryId", "entry-${e.long("seq")}") } }
            }) else obj("revision" to "r${session().entries.size}", "generation" to 1, "items" to listOf<Any>(), "has_more" to false)
            "send" -> {
                val operationId = payload.str("operationId") ?: newId()
                val text = payload.objOrNull("prompt")?.str("message")
                    ?: payload.arrOrEmpty("blocks").mapNotNull { (it as? JsonObject)?.str("text") }.joinToString("\n")
                // Attached files arrive as resource or image blocks; the reply names them.
                val files = payload.arrOrEmpty("blocks").mapNotNull { it as? JsonObject }.filter { it.str("type") != "text" }
                    .map { b -> b.objOrNull("resource")?.str("uri")?.substringAfterLast('/') ?: b.str("type").orEmpty() }
                send(session(), operationId, text, files)
                // OpenCode's host hands the prompt off (its completion is reported by the delivery events).
                if (wire in KIMI_FAMILY) obj("operationId" to operationId, "state" to if (wire == "opencode") "handedOff" else "dispatching")
                else if (wire == "dsh") obj("state" to "dispatching") else obj("state" to "completed")
            }
            "respond" -> if (wire == "pi") obj("state" to "sent_unconfirmed") else {
                val control = session().controls[payload.str("controlRequestId")] ?: throw IllegalStateException("control_not_found")
                val answer = payload.objOrNull("answer") ?: JsonObject()
                val choice = answer.objOrNull("outcome")?.str("optionId") ?: answer.str("decision")
                control.second.complete((choice?.startsWith("allow") == true || choice == "once" || choice == "always") to answer)
                obj("accepted" to true)
            }
            "cancel" -> {
                // A turn waiting for leave stops there.
                if (wire != "pi") session().let { s -> s.interruptedTurn = s.activeTurn; s.controls.values.forEach { it.second.complete(false to obj("cancelled" to true)) } }
                if (wire == "dsh") obj("state" to "cancel_requested") else obj()
            }
            "config" -> obj().also {
                if (wire in KIMI_FAMILY && payload.str("configId") == "model") payload.str("value")?.let { session().model = it }
                // Pi: a chosen model becomes the session's and is announced to the watch.
                val configuration = payload.objOrNull("configuration")
                if (wire == "pi" && configuration?.str("kind") == "model") {
                    val session = session()
                    session.model = "${configuration.str("provider")}/${configuration.str("modelId")}"
                    event(session, "session", obj("model" to obj("provider" to configuration.str("provider"), "id" to configuration.str("modelId"))))
                }
            }
            "mode" -> obj().also { if (wire in KIMI_FAMILY) payload.str("modeId")?.let { session().mode = it } }
            "operation" -> obj("state" to "completed")
            "models" -> JsonArray().apply { add(obj("provider" to "stand-in", "id" to Agent.MODEL, "name" to "Echo (stand-in)")) }
            "listdir" -> listing(payload.str("path"))
            // A download reads the previewed file in chunks, each pinned to the version it started from.
            "file_preview" -> if (payload.has("offset")) fileChunk(File(payload.str("path").orEmpty()).let { if (it.isAbsolute) it
                else File(bridge.sessions[sessionId]?.cwd.orEmpty(), it.path) }, payload.long("offset") ?: 0, payload.str("sourceFingerprint"))
            else obj("type" to "cc_file_result", "requestId" to payload.str("requestId"), "sessionId" to sessionId).merge(
                filePreview(payload.str("path").orEmpty(), payload.str("cwd") ?: bridge.sessions[sessionId]?.cwd.orEmpty(),
                    (payload.long("maxBytes") ?: 1_048_576).toInt(), payload.bool("metadataOnly") == true))
            "usage" -> obj("plan" to "free", "windows" to listOf<Any>(), "observedAt" to nowMs())
            // Pi's archive: the session's messages as one page of entries, each naming its parent.
            "read_history" -> obj("entries" to session().entries.mapNotNull { e ->
                e.objOrNull("payload")?.objOrNull("message")?.let { m ->
                    obj("type" to "message", "id" to "entry-${e.long("seq")}", "message" to m) }
            }.let { list -> list.mapIndexed { i, entry -> entry.apply { add("parentId", if (i == 0) null else list[i - 1].get("id")) } } },
                "nextCursor" to null)
            else -> throw IllegalArgumentException("unsupported_kind")
        }
    }
}

private fun fileChunk(file: File, offset: Long, version: String?): JsonObject {
    if (!file.isFile || fingerprint(file) != version) return obj("error" to "source_changed")
    val bytes = java.io.RandomAccessFile(file, "r").use { raf ->
        ByteArray(minOf(524_288L, file.length() - offset).toInt()).also { raf.seek(offset); raf.readFully(it) }
    }
    return obj("sourceFingerprint" to version, "offset" to offset, "contentBase64" to java.util.Base64.getEncoder().encodeToString(bytes))
}

fun managedRoutes(server: StandInServer) = Routes().apply {
    fun Call.managed(wire: String): Managed {
        val deviceId = query["deviceId"] ?: Computers.ID
        if (deviceId != Computers.ID) throw HttpError(404, "device_not_found")
        return Managed(wire, server.user(this).bridge(wire), "owner-$wire-${server.epoch}", deviceId)
    }

    for (wire in MANAGED) {
        get("/api/v1/$wire/status") { call ->
            val m = call.managed(wire)
            ok("bridgeOnline" to m.bridge.online, "selected" to obj("sourceDeviceId" to m.deviceId, "ownerEpoch" to m.ownerEpoch,
                "serviceReady" to m.bridge.online, "e2eBridgeEpoch" to "epoch-1",
                "capabilities" to obj("dshProtocol" to 1, "conditionalCancel" to true)),
                "kapSources" to listOf<Any>())
        }
        get("/api/v1/$wire/bridge") { call ->
            val m = call.managed(wire)
            ok("bridgeOnline" to m.bridge.online, "active" to m.bridge.active, "machineId" to Computers.ID, "machineName" to Computers.NAME)
        }
        post("/api/v1/$wire/rpc") { call ->
            val m = call.managed(wire)
            val body = call.json
            val echo = obj("type" to "${wire}_result", "sourceDeviceId" to m.deviceId, "ownerEpoch" to body.str("ownerEpoch"),
                "sessionId" to body.str("sessionId"), "requestId" to body.str("requestId"), "kind" to body.str("kind"))
            val payload = when {
                !m.bridge.online -> obj("ok" to false, "error" to "bridge_offline")
                body.str("ownerEpoch") != m.ownerEpoch -> obj("ok" to false, "error" to "owner_epoch_changed")
                else -> runCatching { m.rpc(body.str("kind").orEmpty(), body.str("sessionId").orEmpty(), body.objOrNull("payload") ?: JsonObject()) }
                    .fold({ obj("ok" to true, "result" to it) }, { obj("ok" to false, "error" to (it.message ?: "operation_failed")) })
            }
            reply(echo.apply { add("payload", payload) })
        }
        get("/api/v1/$wire/watch") { call ->
            val feed = call.managed(wire).bridge.changes
            Reply.Stream { sse ->
                sse.event(obj(), event = "ready")
                // Each event names itself, so readers that keep the last event name don't take it for "ready".
                feed.stream(sse, feed.last) { _, e -> sse.event(e, event = "${wire}_event") }
            }
        }
    }
}
