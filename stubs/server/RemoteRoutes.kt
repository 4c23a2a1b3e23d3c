// Stand-in server (not the real service): the remote-host control plane (ui/remote/RemoteControlApi*.kt
// and the remote calls of QuanemexCloudAPI). It lists the stand-in computer as the account's Mac,
// approves access at once as the Mac's user would, keeps sessions, and runs a signalling socket
// that records what the app sends. No peer answers: the Mac's screen is not rebuilt.
package com.belmevo.stubs.server

import com.google.gson.JsonObject
import java.util.concurrent.ConcurrentHashMap

class RemoteState {
    val names = ConcurrentHashMap<String, String>()
    val revoked = ConcurrentHashMap.newKeySet<String>()
    val sessions = ConcurrentHashMap<String, JsonObject>()
    val approvals = ConcurrentHashMap<String, JsonObject>()
    val signals = java.util.concurrent.CopyOnWriteArrayList<JsonObject>()
    val stops = ConcurrentHashMap<String, JsonObject>()
    @Volatile var privacyOn = true
}

fun remoteRoutes(server: StandInServer) = Routes().apply {
    fun Call.user(): UserCloud = server.user(this)
    fun UserCloud.host(): JsonObject? = Computers.ID.takeIf { it !in remote.revoked }?.let {
        obj("id" to it, "displayName" to (remote.names[it] ?: Computers.NAME), "platform" to "macos", "appVersion" to "3.1.10",
            "lastSeenAt" to nowIso(), "online" to true, "presenceReachable" to true, "claimReady" to true, "computerOnline" to true,
            "availability" to obj("state" to "ready", "missingPermissions" to listOf<String>()),
            "hardwareName" to Computers.NAME, "osVersion" to System.getProperty("os.version"), "machineId" to it,
            "privacyScreen" to remote.privacyOn, "hostFeatures" to listOf("security.privacy.v1", "file.transfer.v2", "local-privacy.release.v1") +
                listOfNotNull("local-privacy.active".takeIf { remote.privacyOn }))
    }
    fun Call.hostOf(user: UserCloud, id: String) = user.host()?.takeIf { it.str("id") == id } ?: throw HttpError(404, "host_not_found")
    // Signal tokens stand for the account that was issued them: the signalling socket presents one, not the sign-in token.
    val signalTokens = ConcurrentHashMap<String, UserCloud>()
    fun UserCloud.credential() = newId("signal-").let { token ->
        signalTokens[token] = this
        obj("signalToken" to token, "signalTokenExpiresAt" to nowMs() / 1000.0 + 600, "iceServers" to listOf<Any>())
    }

    get("/api/v1/remote/hosts") { call -> ok("hosts" to listOfNotNull(call.user().host())) }
    patch("/api/v1/remote/hosts/{id}") { call ->
        val user = call.user()
        call.hostOf(user, call.params[0])
        user.remote.names[call.params[0]] = call.json.str("displayName") ?: throw HttpError(400, "invalid_display_name")
        ok("host" to user.host())
    }
    delete("/api/v1/remote/hosts/{id}") { call ->
        val user = call.user()
        call.hostOf(user, call.params[0])
        user.remote.revoked += call.params[0]
        ok()
    }
    post("/api/v1/remote/hosts/{id}/privacy-release") { call ->
        val user = call.user()
        call.hostOf(user, call.params[0])
        user.remote.privacyOn = false
        ok()
    }
    post("/api/v1/remote/hosts/{id}/approvals") { call ->
        val user = call.user()
        call.hostOf(user, call.params[0])
        val approval = obj("id" to newId("appr-"), "hostId" to call.params[0], "status" to "approved", "scopes" to call.json.arrOrEmpty("scopes"))
        user.remote.approvals[approval.str("id")!!] = approval
        ok("approval" to approval)
    }
    get("/api/v1/remote/approvals/{id}") { call ->
        ok("approval" to (call.user().remote.approvals[call.params[0]] ?: throw HttpError(404, "approval_not_found")))
    }
    post("/api/v1/remote/sessions") { call ->
        val user = call.user()
        val hostId = call.json.str("hostId") ?: throw HttpError(400, "invalid_remote_session")
        call.hostOf(user, hostId)
        val session = obj("id" to newId("rs-"), "hostId" to hostId, "controllerDeviceId" to (call.deviceId ?: "unknown"),
            "state" to "signaling", "scopes" to (call.json.arrOrEmpty("scopes").takeIf { it.size() > 0 } ?: listOf("view", "input", "audio")),
            "createdAt" to nowIso(), "requestId" to call.json.str("requestId"),
            "negotiatedCapabilities" to obj("hostFeatures" to listOf("security.privacy.v1", "file.transfer.v2")))
        user.remote.sessions[session.str("id")!!] = session
        ok("session" to session, "iceServers" to listOf<Any>(), "signalCredential" to user.credential())
    }
    // The terminal: a session of purpose "terminal" on the same signalling, and pty stops.
    post("/api/v1/remote-terminal/sessions") { call ->
        val user = call.user()
        val hostId = call.json.str("hostId") ?: throw HttpError(400, "invalid_remote_session")
        call.hostOf(user, hostId)
        val session = obj("id" to newId("rt-"), "hostId" to hostId, "controllerDeviceId" to (call.deviceId ?: "unknown"),
            "state" to "signaling", "scopes" to listOf("terminal"), "purpose" to "terminal", "createdAt" to nowIso(),
            "requestId" to call.json.str("requestId"))
        user.remote.sessions[session.str("id")!!] = session
        ok("session" to session, "iceServers" to listOf<Any>(), "signalCredential" to user.credential(), "ticket" to newId("ticket-"))
    }
    post("/api/v1/remote-terminal/stops") { call ->
        val user = call.user()
        val stopId = call.json.str("stopId") ?: throw HttpError(400, "stop_id_required")
        // No peer runs the pty here, so the stop completes at once.
        user.remote.stops[stopId] = obj("stopId" to stopId, "ptyId" to call.json.str("ptyId"), "status" to "stopped")
        reply(user.remote.stops[stopId]!!)
    }
    get("/api/v1/remote-terminal/stops/{id}") { call ->
        reply(call.user().remote.stops[call.params[0]] ?: throw HttpError(404, "stop_not_found"))
    }
    get("/api/v1/remote/sessions") { call ->
        ok("sessions" to call.user().remote.sessions.values.filter { it.str("hostId") == call.query["hostId"] }.sortedByDescending { it.str("createdAt") })
    }
    get("/api/v1/remote/sessions/{id}") { call ->
        ok("session" to (call.user().remote.sessions[call.params[0]] ?: throw HttpError(404, "session_not_found")))
    }
    delete("/api/v1/remote/sessions/{id}") { call ->
        val session = call.user().remote.sessions[call.params[0]] ?: throw HttpError(404, "session_not_found")
        session.addProperty("state", "closed")
        session.addProperty("closeReason", "controller_closed")
        session.addProperty("closedAt", nowIso())
        ok("session" to session)
    }
    post("/api/v1/remote/sessions/{id}/signal-token") { call ->
        val user = call.user()
        user.remote.sessions[call.params[0]] ?: throw HttpError(404, "session_not_found")
        reply(user.credential())
    }
    post("/api/v1/remote/rooms/signal-credential") { call -> reply(call.user().credential()) }
    // Signalling: the socket is accepted and what the app sends is kept; no peer answers.
    for (path in listOf("/api/v1/remote/signal", "/api/v1/remote/rooms/signal")) {
        get(path) { call ->
            val user = signalTokens[call.bearer()] ?: throw HttpError(401, "invalid_signal_token")
            server.sockets.raw(call) { text -> user.remote.signals += obj("at" to nowIso(), "frame" to text) }
        }
    }
}
