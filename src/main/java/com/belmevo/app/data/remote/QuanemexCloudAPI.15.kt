package com.belmevo.app.data.remote

import com.belmevo.app.data.crypto.E2EProtectedFrame
import com.belmevo.app.data.local.PreferencesManager
import java.net.URLEncoder
import javax.inject.Inject
import javax.inject.Singleton
import org.json.JSONObject

@Singleton
class QuanemexCloudAPI @Inject constructor(
    private val prefs: PreferencesManager,
) {

    // With E2E protection required, "new" sessions must go through the atomic create-turn call.
    suspend fun ccAttach(sessionId: String, cwd: String, previousSessionId: String? = null, engine: String = "cc"): CcAttachResult {
        // This throws before any frame is built or sent, so no "new" attach request ever goes out
        // while E2E is required.
        if (prefs.e2eProtectionRequired && sessionId == "new") error("codex_atomic_create_required")
        val frame = JSONObject().apply {
            put("type", "cc_attach")
            put("sessionId", sessionId)
            put("cwd", cwd)
            previousSessionId?.let { put("previousSessionId", it) }
        }
        val body = e2eSealFrame(frame, mapOf("cwd" to E2EProtectedFrame.Encoding.TEXT), sessionId, engine)
            .let(::e2eHttpBody)
        val resp = try {
            post("/api/v1/$engine/attach", body)
        } catch (e: Exception) {
            // The offline case is detected only by "HTTP 503" in the exception message. Every
            // other failure is rethrown unchanged.
            if (e.message?.contains("HTTP 503") == true) throw CCBridgeOfflineException()
            throw e
        }
        // Parse the `createdSessionId` field from the Hub response so the caller can observe
        // a server-created sessionId.
        val createdSessionId = if (!resp.isNull("createdSessionId")) resp.optString("createdSessionId") else null
        // A missing e2eKeyReady field counts as ready. Only a field that is present and not true
        // (or a "true" string) gives false.
        val e2eKeyReady = !resp.has("e2eKeyReady") || resp.optBoolean("e2eKeyReady", false)
        return CcAttachResult(sessionId = createdSessionId, e2eKeyReady = e2eKeyReady)
    }

    suspend fun codexCreateTurn(
        intentId: String,
        cwd: String,
        content: String,
        previousSessionId: String? = null,
        approvalMode: String? = null,
        effort: String? = null,
        model: String? = null,
        serviceTier: String? = null,
        preferredMachineId: String? = null,
        e2eBootstrapVersion: Int? = null,
        keyEpoch: Int? = null,
        wrappedCek: String? = null,
        sourceDeviceId: String? = null,
        onHandoff: (() -> Unit)? = null,
    ): CodexCreateTurnResult {
        // Provisional session id scoped to the intent.
        val clientSessionId = "new:$intentId"
        val frame = JSONObject().apply {
            put("type", "cc_create_turn")
            put("provisionalSessionId", clientSessionId)
            put("intentId", intentId)
            put("cwd", cwd)
            put("content", content)
            previousSessionId?.let { put("previousSessionId", it) }
            approvalMode?.let { put("approvalMode", it) }
            effort?.let { put("effort", it) }
            // An empty model string is left out of the frame, like a null one.
            model?.takeIf { it.isNotEmpty() }?.let { put("model", it) }
            serviceTier?.let { put("serviceTier", it) }
            preferredMachineId?.let { put("preferredMachineId", it) }
            e2eBootstrapVersion?.let { put("e2eBootstrapVersion", it) }
            keyEpoch?.let { put("keyEpoch", it) }
            wrappedCek?.let { put("wrappedCek", it) }
            if (!sourceDeviceId.isNullOrEmpty()) put("deviceId", sourceDeviceId)
        }
        val body = e2eSealFrame(
            frame,
            mapOf(
                "cwd" to E2EProtectedFrame.Encoding.TEXT,
                "content" to E2EProtectedFrame.Encoding.TEXT,
                "approvalMode" to E2EProtectedFrame.Encoding.TEXT,
                "effort" to E2EProtectedFrame.Encoding.TEXT,
                "model" to E2EProtectedFrame.Encoding.TEXT,
                "serviceTier" to E2EProtectedFrame.Encoding.TEXT,
            ),
            clientSessionId,
            "codex",
        ).let(::e2eHttpBody)
        val resp = post("/api/v1/codex/create-turn", body, onHandoff = onHandoff)
        val intentObj = resp.optJSONObject("intent")
        val responseIntentId = resp.optString("intentId", intentId)
        // Without an "intent" object, state falls back to "unknown", safeToRetry to false and
        // deliveryOwner to "cloud".
        val intentState = intentObj?.optString("state", "unknown") ?: "unknown"
        val safeToRetry = intentObj?.optBoolean("safeToRetry", false) ?: false
        val deliveryError = if (resp.isNull("deliveryError")) null else resp.optString("deliveryError")
        // hasDelivered lets the decision tell an absent "delivered" field apart from an explicit
        // false, which optBoolean alone would merge.
        val deliveryDecision =
            codexSendReceiptDecision(
                intentId = responseIntentId,
                hasDelivered = resp.has("delivered"),
                delivered = resp.optBoolean("delivered", false),
                cloudQueued = resp.optBoolean("cloudQueued", false),
                deliveryPending = resp.optBoolean("deliveryPending", false),
                state = intentState,
                failureCode = deliveryError,
                safeToRetry = safeToRetry,
                queued = resp.optBoolean("queued", false),
            )
        return CodexCreateTurnResult(
            intentId = responseIntentId,
            createdSessionId = if (resp.isNull("createdSessionId")) null else resp.optString("createdSessionId"),
            delivered = resp.optBoolean("delivered", false),
            cloudQueued = resp.optBoolean("cloudQueued", false),
            deliveryPending = resp.optBoolean("deliveryPending", false),
            intentState = intentState,
            deliveryOwner = intentObj?.optString("deliveryOwner", "cloud") ?: "cloud",
            safeToRetry = safeToRetry,
            deliveryDecision = deliveryDecision,
        )
    }

    suspend fun codexIntentStatus(intentId: String): CodexIntentStatus {
        // URLEncoder applies form encoding, so a space becomes "+" in the path segment.
        val encoded = URLEncoder.encode(intentId, "UTF-8")
        val resp = get("/api/v1/codex/intents/$encoded")
        // A missing "intent" object yields all defaults rather than an error.
        val intent = resp.optJSONObject("intent") ?: JSONObject()
        return CodexIntentStatus(
            intentId = intent.optString("intentId", intentId),
            threadId = intent.optString("threadId", ""),
            state = intent.optString("state", "unknown"),
            deliveryOwner = intent.optString("deliveryOwner", "cloud"),
            failureCode = if (intent.isNull("failureCode")) null else intent.optString("failureCode"),
            safeToRetry = intent.optBoolean("safeToRetry", false),
        )
    }
}
