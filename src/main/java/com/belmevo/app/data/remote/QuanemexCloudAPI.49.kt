package com.belmevo.app.data.remote

import android.net.Uri
import com.belmevo.app.data.subscription.SubscriptionAccount
import com.belmevo.app.ui.remote.RemoteApproval
import com.belmevo.app.ui.remote.RemoteCloudSession
import com.belmevo.app.ui.remote.RemoteHost
import com.belmevo.app.ui.remote.RemoteHostListParser
import com.belmevo.app.ui.remote.RemoteQualityProfile
import com.belmevo.app.ui.remote.RemoteSessionBootstrap
import com.belmevo.app.ui.remote.RemoteSignalCredential
import java.util.UUID
import javax.inject.Singleton
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

@Singleton
class QuanemexCloudAPI {

    suspend fun listRemoteHosts(account: SubscriptionAccount? = null): List<RemoteHost> {
        val response = get("/api/v1/remote/hosts", account = account)
        return RemoteHostListParser.parse(response)
    }

    suspend fun renameRemoteHost(hostId: String, displayName: String) {
        // Host ids are URI-encoded so that characters such as "/" stay inside a single path
        // segment.
        patch(
            "/api/v1/remote/hosts/${Uri.encode(hostId)}",
            JSONObject().put("displayName", displayName),
        )
    }

    suspend fun revokeRemoteHost(hostId: String) {
        delete("/api/v1/remote/hosts/${Uri.encode(hostId)}")
    }

    suspend fun listRemoteSessions(hostId: String): List<RemoteCloudSession> {
        val path = "/api/v1/remote/sessions?hostId=${Uri.encode(hostId)}"
        val response = get(path)
        // A missing "sessions" array yields an empty list, and entries that are not JSON objects
        // are skipped.
        val array = response.optJSONArray("sessions") ?: JSONArray()
        return (0 until array.length())
            .mapNotNull { index -> array.optJSONObject(index)?.let(::parseRemoteSession) }
    }

    suspend fun createRemoteSession(hostId: String, quality: RemoteQualityProfile): RemoteSessionBootstrap {
        // Height is derived as 16:9 with integer division, so it truncates: 1920 gives 1080 and
        // 1000 gives 562. A new requestId is generated on every call, so two calls never share
        // one.
        val request = JSONObject()
            .put("hostId", hostId)
            .put("scopes", JSONArray(listOf("view", "input", "audio")))
            .put("requestId", UUID.randomUUID().toString())
            .put(
                "requestedCapabilities",
                JSONObject()
                    .put("width", quality.maximumDimension)
                    .put("height", quality.maximumDimension * 9 / 16)
                    .put("fps", quality.fps)
                    .put("codecs", JSONArray(listOf("h264")))
                    .put(
                        "features",
                        JSONArray(
                            listOf(
                                "agent.context.v2",
                                "agent.terminal-candidates.v1",
                                "agent.computer.v1",
                                "display.switch.v2",
                                "cursor.local.v1",
                                "cursor.sprite.v1",
                                "input.availability.v1",
                                "video.adaptive-input.v1",
                            ),
                        ),
                    ),
            )
        val response = post("/api/v1/remote/sessions", request)
        // The server may wrap the session in a "session" object or return it at the top level;
        // both shapes are accepted. signalCredential is null when the key is absent.
        return RemoteSessionBootstrap(
            session = parseRemoteSession(response.optJSONObject("session") ?: response),
            iceServers = parseIceServers(response.optJSONArray("iceServers")),
            signalCredential = response.optJSONObject("signalCredential")?.let(::parseSignalCredential),
        )
    }

    suspend fun requestRemoteApproval(hostId: String): RemoteApproval {
        val response = post(
            "/api/v1/remote/hosts/${Uri.encode(hostId)}/approvals",
            JSONObject().put("scopes", JSONArray(listOf("view", "input", "audio"))),
        )
        // Accepts both a wrapped "approval" object and a bare one; a missing id or status becomes
        // "".
        val value = response.optJSONObject("approval") ?: response
        return RemoteApproval(value.optString("id"), value.optString("status"))
    }

    suspend fun getRemoteApproval(id: String): RemoteApproval {
        val response = get("/api/v1/remote/approvals/${Uri.encode(id)}")
        val value = response.optJSONObject("approval") ?: response
        return RemoteApproval(value.optString("id"), value.optString("status"))
    }

    suspend fun getRemoteSession(id: String): RemoteCloudSession {
        val response = get("/api/v1/remote/sessions/${Uri.encode(id)}")
        return parseRemoteSession(response.optJSONObject("session") ?: response)
    }

    suspend fun requestRemoteSignalCredential(id: String): RemoteSignalCredential {
        return parseSignalCredential(
            post("/api/v1/remote/sessions/${Uri.encode(id)}/signal-token", JSONObject()),
        )
    }

    /**
     * Only builds the request and makes no network call, which is why this is not suspend. The
     * token travels as a bearer header.
     */
    fun remoteSignalRequest(sessionId: String, generation: String, token: String): Request {
        // The signalling channel uses the WebSocket form of the API base URL.
        val base = "https://api.cloud-service.example".replaceFirst("https://", "wss://").replaceFirst("http://", "ws://")
        // Session id and generation are URI-encoded so that reserved characters cannot alter the
        // query.
        return Request.Builder()
            .url(
                "$base/api/v1/remote/signal?sessionId=${Uri.encode(sessionId)}&role=controller&generation=${Uri.encode(generation)}",
            )
            .header("Authorization", "Bearer $token")
            .header("X-Belmevo-Platform", "android")
            .header("X-Belmevo-Version", "3.1.10")
            .build()
    }

    suspend fun closeRemoteSession(id: String) {
        delete("/api/v1/remote/sessions/${Uri.encode(id)}")
    }

    /**
     * optString yields "" for missing keys, so id, hostId, controllerDeviceId and state are empty
     * rather than null. The optional fields map blank values to null instead.
     */
    private fun parseRemoteSession(o: JSONObject): RemoteCloudSession = RemoteCloudSession(
        id = o.optString("id"),
        hostId = o.optString("hostId"),
        controllerDeviceId = o.optString("controllerDeviceId"),
        state = o.optString("state"),
        scopes = o.optJSONArray("scopes")?.let { array ->
            (0 until array.length()).map { array.optString(it) }
        }.orEmpty(),
        pathType = o.optString("pathType", "").takeIf { it.isNotBlank() },
        closeReason = o.optString("closeReason", "").takeIf { it.isNotBlank() },
        createdAt = o.optString("createdAt", "").takeIf { it.isNotBlank() },
    )
}
