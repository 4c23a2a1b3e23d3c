package com.belmevo.app.data.remote

import com.belmevo.app.data.crypto.E2EKeyStore
import com.belmevo.app.data.crypto.E2EProtectedFrame
import com.belmevo.app.data.local.AgentWorkDeviceStore
import com.belmevo.app.data.local.PreferencesManager
import com.belmevo.app.data.subscription.SubscriptionAccount
import com.belmevo.app.ui.grok.GrokComputerScope
import com.belmevo.app.ui.grok.GrokComputerScopeException
import com.belmevo.app.websocket.UnifiedWSManager
import java.io.IOException
import java.net.URLEncoder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

@Singleton
class QuanemexCloudAPI @Inject constructor(
    private val auth: SupabaseAuth,
    private val prefs: PreferencesManager,
    private val e2eKeyStore: E2EKeyStore,
    private val workDevices: AgentWorkDeviceStore,
) {
    private val client: OkHttpClient = OkHttpClient.Builder().build()

    /** Separate client used for status probes. */
    private val probeClient: OkHttpClient = client.newBuilder().build()

    /** Grok session key -> source device id. */
    private val grokSessionSources = ConcurrentHashMap<String, String>()

    class E2EMissingSessionKeyException(
        engine: String,
        sessionId: String,
    ) : IllegalStateException("e2e_key_unavailable:$engine:$sessionId")

    /**
     * Seal one outbound control frame for an engined route. Returns the frame
     * unchanged when E2E protection is not required. Otherwise ensures the
     * per-session key, fetches the peer-key directory revision and the bridge
     * epoch, and returns the sealed frame. The request account is re-checked
     * after every step, and every missing piece throws.
     */
    private suspend fun e2eSealFrame(
        frame: JSONObject,
        protectedFields: Map<String, E2EProtectedFrame.Encoding>,
        sessionId: String,
        engine: String,
        account: SubscriptionAccount? = auth.requestAccount,
    ): JSONObject {
        // The account is checked before the protection flag, so a stale account fails even when
        // the frame would go out unsealed.
        checkRequestAccount(account)
        if (!prefs.getE2eProtectionRequired()) return frame

        // ensureSessionKey suspends, and the signed-in account may change meanwhile, so each
        // remote step below is followed by a fresh account check.
        e2eKeyStore.ensureSessionKey(this, engine, sessionId)
        checkRequestAccount(account)
        if (
            e2eKeyStore.cekOrNull(engine, sessionId) == null ||
            e2eKeyStore.keyRevision(engine, sessionId) == null
        ) {
            throw E2EMissingSessionKeyException(
                engine,
                sessionId,
            )
        }

        val deviceId = e2eKeyStore.deviceId()
        // The device id is percent-encoded so any reserved characters stay inside the exclude
        // query value.
        val encodedDeviceId = URLEncoder.encode(deviceId, "UTF-8")
        val path = "/api/v1/$engine/peer-keys?exclude=$encodedDeviceId"
        val peerKeys = get(path, account = account)
        checkRequestAccount(account)
        // A missing revision reads as -1 and fails, while revision 0 is accepted.
        val recipientKeyRevision = peerKeys.optInt("revision", -1)
        if (recipientKeyRevision < 0) {
            throw IllegalStateException("e2e_peer_directory_unavailable")
        }
        e2eKeyStore.notePeerRevision(engine, recipientKeyRevision)

        val statusPath = "/api/v1/$engine/status"
        val status = get(statusPath, probeClient, account)
        checkRequestAccount(account)
        // For cursor the bridge details sit under "selected", and both the top-level and the
        // selected serviceReady must be true; other engines report a single bridgeOnline flag.
        val bridgeState =
            if (engine == "cursor") status.optJSONObject("selected") else status
        val bridgeEpoch = bridgeState?.optString("e2eBridgeEpoch").orEmpty()
        val bridgeOnline = if (engine == "cursor") {
            status.optBoolean("serviceReady", false) &&
                bridgeState?.optBoolean("serviceReady", false) == true
        } else status.optBoolean("bridgeOnline", false)
        // Sealing needs both a live bridge and its epoch, so either one missing aborts the frame.
        if (!bridgeOnline || bridgeEpoch.isBlank()) {
            throw IllegalStateException("e2e_bridge_context_unavailable")
        }
        e2eKeyStore.noteBridgeEpoch(engine, bridgeEpoch)

        return E2EProtectedFrame.seal(
            frame = frame,
            protectedFields = protectedFields,
            sessionId = sessionId,
            engine = engine,
            recipientKeyRevision = recipientKeyRevision,
            bridgeEpoch = bridgeEpoch,
            keyStore = e2eKeyStore,
        )
    }

    /**
     * The HTTP body for a sealed frame: a copy of the frame with its `type`
     * field removed.
     */
    private fun e2eHttpBody(frame: JSONObject): JSONObject {
        // Copying through toString keeps the caller's frame intact when type is removed.
        val body = JSONObject(frame.toString())
        body.remove("type")
        return body
    }

    suspend fun currentDeviceId(): String? {
        return prefs.getDeviceId().first()
    }

    private fun handleHttpAuthError(code: Int, body: String) {
        if (code == 401 && body.contains("device_revoked")) {
            // Let the WebSocket layer know the device was kicked before throwing.
            UnifiedWSManager.httpKickHook?.invoke("kicked")
            throw DeviceRevokedException()
        }
        if (code == 401 && body.contains("mfa_required")) {
            auth.requireSignInCode()
        }
        if (SessionEndPolicy.isCloudSignOut(code, body)) {
            auth.onCloudSessionStale()
        }
    }

    /**
     * The same limit applies to connecting, to each read and to the whole call.
     */
    private fun timedClient(timeoutSec: Long): OkHttpClient = client.newBuilder()
        .connectTimeout(timeoutSec, TimeUnit.SECONDS)
        .readTimeout(timeoutSec, TimeUnit.SECONDS)
        .callTimeout(timeoutSec, TimeUnit.SECONDS)
        .build()

    /** Remember the source device of each Grok session that reports a non-blank one. */
    fun rememberGrokSessionSources(sessions: List<GrokSession>) {
        for (session in sessions) {
            // Blank or null source ids are skipped, and an existing entry for that key is left
            // unchanged.
            val sourceDeviceId = session.sourceDeviceId?.takeIf { it.isNotBlank() } ?: continue
            grokSessionSources[session.key] = sourceDeviceId
        }
    }

    /** Lookup the source device for a Grok session key, or null if unknown. */
    fun grokSessionSource(sessionId: String): String? = grokSessionSources[sessionId]

    private fun grokScopedRequest(path: String): GrokScopedRequest {
        // Non-Grok paths go through unchanged and carry no scope, so the scope and payload checks
        // do nothing for them.
        if (!path.startsWith("/api/v1/grok/")) {
            return GrokScopedRequest(path = path, deviceId = null, selection = null)
        }
        val mutationState = workDevices.state.value
        return when (
            val route = GrokComputerScope.route(
                path,
                mutationState.computerId,
                grokSessionSources::get,
            )
        ) {
            is GrokComputerScope.Route.Unscoped -> GrokScopedRequest(
                path = route.path,
                deviceId = null,
                selection = null,
            )
            is GrokComputerScope.Route.Scoped -> GrokScopedRequest(
                path = route.path,
                deviceId = route.deviceId,
                selection = mutationState.account to mutationState.computerId,
            )
        }
    }

    private fun checkGrokScope(scoped: GrokScopedRequest) {
        scoped.selection?.let {
            val mutationState = workDevices.state.value
            if (it != (mutationState.account to mutationState.computerId)) {
                throw GrokComputerScopeException("grok_computer_changed")
            }
        }
    }

    private fun checkGrokPayload(scoped: GrokScopedRequest, payload: JSONObject) {
        val expected = scoped.deviceId
        if (expected != null &&
            !com.belmevo.app.ui.grok.GrokComputerScope.payloadMatches(
                scoped.path,
                expected,
                payload,
            )
        ) {
            throw IOException("grok_computer_payload_mismatch")
        }
    }

    private suspend fun get(
        path: String,
        httpClient: OkHttpClient = client,
        account: SubscriptionAccount? = null,
    ): JSONObject = withContext(Dispatchers.IO) {
        val scoped = grokScopedRequest(path)
        val request = addAuth(
            Request.Builder().url("https://api.cloud.example${scoped.path}"),
            account,
        ).get().build()
        // The Grok selection captured when the request was built is checked before and after the
        // call, so a response is dropped if the account or computer changed while it was in
        // flight.
        checkGrokScope(scoped)
        val response = httpClient.newCall(request).execute()
        // A response with no body is parsed as an empty object.
        val body = response.body?.string() ?: "{}"
        checkRequestAccount(account)
        checkGrokScope(scoped)
        if (!response.isSuccessful) {
            // A revoked device throws DeviceRevokedException here, and a sign-in code request or
            // stale session is only signalled, so those cases still end in the generic HTTP
            // exception.
            handleHttpAuthError(response.code, body)
            throw Exception("HTTP ${response.code}: $body")
        }
        // The payload is matched against the expected device only for scoped requests, since
        // deviceId is null otherwise.
        JSONObject(body).also { checkGrokPayload(scoped, it) }
    }
}
