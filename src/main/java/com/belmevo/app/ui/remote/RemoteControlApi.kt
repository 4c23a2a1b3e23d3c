/*
 * Talks to the remote-control cloud over HTTP on behalf of one account at a time, for sessions,
 * hosts, approvals, signal credentials and terminal calls. Every JSON call goes through request,
 * which adds the bearer token and device headers and rechecks the owner around each suspension. It
 * then sends through sendRotatingEndpoint and attempt, which report each outcome to the shared
 * endpoint rotation. Non-2xx replies become RemoteApiException with a filtered reason, while
 * signalRequest only builds a request for the caller to open.
 */
package com.belmevo.app.ui.remote

import com.belmevo.app.data.local.PreferencesManager
import com.belmevo.app.data.remote.SupabaseAuth
import com.belmevo.app.data.remote.quanemexOrigin
import com.belmevo.app.data.subscription.AccountSubscriptionStore
import com.belmevo.app.data.subscription.SubscriptionAccount
import com.belmevo.app.websocket.UnifiedWSManager
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * The same five scopes go into both session creation and approval requests.
 */
val remoteSessionScopes = listOf("view", "input", "audio", "clipboard", "file")

fun createSessionBody(
    hostId: String,
    requestId: String,
    quality: RemoteQualityProfile,
    features: List<String>,
    signalRoomId: String?
): JsonObject = JsonObject().apply {
        addProperty("hostId", hostId)
        addProperty("requestId", requestId)
        add("scopes", JsonArray().also { scopes -> remoteSessionScopes.forEach(scopes::add) })
        signalRoomId?.let { addProperty("signalRoomId", it) }
        add("requestedCapabilities", JsonObject().apply {
            addProperty("width", quality.maximumDimension)
            // Height is a 16:9 share of the maximum dimension with integer division, e.g. 1920
            // gives 1080 and 1000 gives 9000 / 16 = 562.
            addProperty("height", quality.maximumDimension * 9 / 16)
            addProperty("fps", quality.fps)
            add("codecs", JsonArray().also { it.add("h264") })
            add("features", JsonArray().also { array -> features.forEach(array::add) })
        })
    }

@Singleton
class RemoteControlApi @Inject constructor(
    private val auth: SupabaseAuth,
    private val prefs: PreferencesManager,
    private val accounts: AccountSubscriptionStore
) {
    private val endpoints = RemoteControlPlaneEndpoints.shared
    /**
     * All four timeouts are 15 seconds and redirects are not followed, so a 3xx reply comes back
     * as is and request treats it as a failure.
     */
    private val client = OkHttpClient.Builder().connectTimeout(15, TimeUnit.SECONDS).readTimeout(15, TimeUnit.SECONDS).writeTimeout(15, TimeUnit.SECONDS).callTimeout(15, TimeUnit.SECONDS).followRedirects(false).followSslRedirects(false).quanemexOrigin().build()

    fun isCurrent(owner: SubscriptionAccount) = owner.userId != null && owner == accounts.state.value.account
    /**
     * Throws the JVM CancellationException, which coroutines treat as cancellation rather than as
     * a request error.
     */
    private fun checkOwner(owner: SubscriptionAccount) { if (!isCurrent(owner)) throw CancellationException("remote_account_changed") }

    suspend fun terminalRequest(owner: SubscriptionAccount, method: String, parts: List<String>, body: JsonObject? = null): JsonObject =
        request(owner, method, endpoints.baseUrl.newBuilder().addPathSegments("api/v1/remote-terminal").apply { parts.forEach { addPathSegment(it) } }.build(), body)

    /**
     * Reads the stored device id between two owner checks, so an account switch during the read
     * cancels instead of returning an id to the old owner.
     */
    suspend fun terminalDeviceId(owner: SubscriptionAccount): String {
        checkOwner(owner)
        val deviceId = prefs.deviceId.first()
        if (deviceId.isNullOrBlank()) throw RemoteApiException(reason = "device_identity_unavailable")
        checkOwner(owner)
        return deviceId
    }

    suspend fun createSession(
        owner: SubscriptionAccount,
        hostId: String,
        requestId: String,
        quality: RemoteQualityProfile,
        features: List<String>,
        signalRoomId: String? = null
    ): RemoteSessionBootstrap {
        val body = createSessionBody(hostId, requestId, quality, features, signalRoomId)
        // Only a 400 with reason invalid_remote_session, and only when a room id was sent, earns
        // the single second POST; it reuses the same body object, and every other failure
        // propagates unchanged.
        val root = try { request(owner, "POST", url("sessions"), body) } catch (exception: RemoteApiException) {
            // Retry without the room hint when the cloud rejects the session body.
            if (signalRoomId == null || exception.status != 400 || exception.reason != "invalid_remote_session") throw exception
            body.remove("signalRoomId")
            request(owner, "POST", url("sessions"), body)
        }
        val bootstrap = RemoteApiParser.bootstrap(root)
        if (bootstrap.session.hostId != hostId) throw RemoteApiException(reason = "invalid_response")
        return bootstrap
    }
    /**
     * The reply must hold a session object whose id equals the requested id, or requireWire
     * rejects it.
     */
    suspend fun session(owner: SubscriptionAccount, id: String): RemoteCloudSession = RemoteApiParser.session(RemoteWireJson.obj(request(owner, "GET", url("sessions", id)), "session")).also { RemoteWireJson.requireWire(it.id == id) }
    suspend fun sessions(owner: SubscriptionAccount, hostId: String): List<RemoteCloudSession> = RemoteWireJson.array(request(owner, "GET", url("sessions").newBuilder().addQueryParameter("hostId", hostId).build()), "sessions").map { RemoteWireJson.requireWire(it.isJsonObject); RemoteApiParser.session(it.asJsonObject) }
    suspend fun close(owner: SubscriptionAccount, id: String) { request(owner, "DELETE", url("sessions", id)) }
    /**
     * The Gson tree is serialized to text and reparsed as an org.json JSONObject for
     * RemoteHostListParser.
     */
    suspend fun hosts(owner: SubscriptionAccount): List<RemoteHost> = RemoteHostListParser.parse(JSONObject(request(owner, "GET", url("hosts")).toString()))
    suspend fun releasePrivacy(owner: SubscriptionAccount, hostId: String) { request(owner, "POST", url("hosts", hostId, "privacy-release"), JsonObject()) }
    /**
     * Asks the host to approve all five session scopes and returns the id and status from the
     * reply's approval object.
     */
    suspend fun requestApproval(owner: SubscriptionAccount, hostId: String): RemoteApproval { val body = JsonObject().apply { add("scopes", JsonArray().apply { remoteSessionScopes.forEach { add(it) } }) }; val object0 = RemoteWireJson.obj(request(owner, "POST", url("hosts", hostId, "approvals"), body), "approval"); return RemoteApproval(RemoteWireJson.text(object0, "id"), RemoteWireJson.text(object0, "status")) }
    suspend fun approval(owner: SubscriptionAccount, id: String): RemoteApproval { val object0 = RemoteWireJson.obj(request(owner, "GET", url("approvals", id)), "approval"); return RemoteApproval(RemoteWireJson.text(object0, "id"), RemoteWireJson.text(object0, "status")) }
    suspend fun signalCredential(owner: SubscriptionAccount, sessionId: String): RemoteSignalCredential = RemoteApiParser.credential(request(owner, "POST", url("sessions", sessionId, "signal-token"), JsonObject()))
    suspend fun roomCredential(owner: SubscriptionAccount): RemoteSignalCredential = RemoteApiParser.credential(request(owner, "POST", url("rooms", "signal-credential"), JsonObject()))

    /**
     * Only builds the request, without owner checks or the device header; with no sessionId it
     * targets room signaling with routing=1, otherwise the session endpoint in the controller
     * role.
     */
    fun signalRequest(token: String, generation: String, sessionId: String? = null): Request {
        val httpUrl = when {
            sessionId == null -> url("rooms", "signal").newBuilder().addQueryParameter("generation", generation).addQueryParameter("routing", "1").build()
            else -> url("signal").newBuilder().addQueryParameter("generation", generation).addQueryParameter("sessionId", sessionId).addQueryParameter("role", "controller").build()
        }
        return Request.Builder().url(httpUrl).header("Authorization", "Bearer $token").apply {
            // Signal receipts are requested only for session signaling.
            if (sessionId != null) header("X-Quanemex-Signal-Receipts", "1")
        }.build()
    }

    /**
     * Each part becomes one encoded path segment under api/v1/remote, on the base URL the rotation
     * prefers at call time.
     */
    private fun url(vararg parts: String): okhttp3.HttpUrl = endpoints.baseUrl.newBuilder().addPathSegments("api/v1/remote").apply { parts.forEach { addPathSegment(it) } }.build()
    private suspend fun request(owner: SubscriptionAccount, method: String, url: okhttp3.HttpUrl, body: JsonObject? = null): JsonObject = withContext(Dispatchers.IO) {
        // The owner is checked before the token fetch, after the device id read and after the
        // network reply, so a sign-out at any suspension point cancels the call.
        checkOwner(owner); val token = auth.getValidTokenForAccount(owner).getOrThrow(); val deviceId = prefs.deviceId.first()
        if (deviceId.isNullOrEmpty()) throw RemoteApiException(reason = "device_identity_unavailable")
        checkOwner(owner)
        // A present body is sent as UTF-8 JSON; a null body leaves the request without one, as the
        // GET and DELETE calls use.
        fun build(url: okhttp3.HttpUrl) = Request.Builder().url(url).header("Authorization", "Bearer $token").header("X-Device-Id", deviceId).header("X-Belmevo-Platform", "android").header("X-Belmevo-Version", "3.1.10").header("Cache-Control", "no-store").method(method, body?.toString()?.toRequestBody("application/json; charset=utf-8".toMediaType())).build()
        val payload = sendRotatingEndpoint(url, ::build)
        checkOwner(owner)
        val root = runCatching { RemoteWireJson.parse(payload.raw) }.getOrNull()
        if (payload.status !in 200..299) {
            val raw = runCatching { root?.let { RemoteWireJson.optionalText(it, "error") } }.getOrNull()
            // The server's error text is kept only if it has at most 128 characters, all letters,
            // digits or underscores; for example "host offline!" falls back to
            // remote_request_failed.
            val reason = raw?.takeIf { it.length <= 128 && it.all { byte -> byte.isLetterOrDigit() || byte == '_' } } ?: "remote_request_failed"
            // The occupancy policy derives the reported reason from the error and the occupant.
            val reportedOccupant = runCatching { root?.let { RemoteWireJson.optionalText(it, "occupant") } }.getOrNull()
            val safeReason = RemoteOccupancyPolicy.reason(reason, reportedOccupant)
            // A revoked device triggers the shared kick hook.
            if (payload.status == 401 && safeReason == "device_revoked") UnifiedWSManager.httpKickHook?.invoke("kicked")
            // Every other failure, including a 401 with a different reason, throws with the HTTP
            // status and the filtered reason.
            throw RemoteApiException(payload.status, safeReason)
        }
        // A 2xx reply whose body did not parse fails as invalid_response.
        root ?: throw RemoteApiException(reason = "invalid_response")
    }

    // Retry once on the current endpoint when the request was never sent.
    private suspend fun sendRotatingEndpoint(url: okhttp3.HttpUrl, build: (okhttp3.HttpUrl) -> Request): RemoteHttpPayload {
        // attempt records the failure before rethrowing, so rebasedOntoCurrent reads a base URL
        // that already reflects that report; a null result means the base has not moved and no
        // retry happens.
        return try {
            attempt(build, url)
        } catch (exception: RemoteApiException) {
            val retryUrl = endpoints.rebasedOntoCurrent(url)
            // Maybe-sent and unclassified failures are not retried here, so a request that may
            // have reached the server is not sent a second time.
            if (RemoteControlPlaneEndpoints.classify(exception.cause) != RemoteEndpointFailureKind.NOT_SENT || retryUrl == null) throw exception
            attempt(build, retryUrl)
        }
    }
    private suspend fun attempt(build: (okhttp3.HttpUrl) -> Request, url: okhttp3.HttpUrl): RemoteHttpPayload {
        // Transport failures are recorded against the URL actually used, so a retry on the rebased
        // URL is charged to the right endpoint.
        val payload = try { client.newCall(build(url)).awaitRemoteHttpPayload() } catch (exception: RemoteApiException) { endpoints.recordFailure(exception.cause, url); throw exception }
        // Record the response status for the endpoint.
        return try { endpoints.recordStatus(payload.status, url); payload } catch (exception: RemoteApiException) { endpoints.recordFailure(exception.cause, url); throw exception }
    }
}
