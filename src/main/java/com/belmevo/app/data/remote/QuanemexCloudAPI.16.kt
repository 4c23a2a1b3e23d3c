package com.belmevo.app.data.remote

import com.belmevo.app.data.crypto.E2EProtectedFrame
import com.belmevo.app.ui.cc.ccPermitsDeliveryRetry
import java.util.UUID
import javax.inject.Singleton
import org.json.JSONArray
import org.json.JSONObject

@Singleton
class QuanemexCloudAPI {

    /**
     * safeToRetry is the client-side hint; serverSafeToRetry is the raw server flag, null when the
     * server sent none.
     */
    class CCSendUndeliveredException(
        val reason: String,
        val safeToRetry: Boolean = false,
        val serverSafeToRetry: Boolean? = null,
    ) : Exception(reason)

    suspend fun ccSend(
        sessionId: String,
        content: String,
        engine: String = "cc",
        cwd: String? = null,
        intentId: String? = null,
        clientRequestId: String? = null,
        onHandoff: (() -> Unit)? = null,
    ): CcSendResult {
        /**
         * Precedence is clientRequestId, then intentId, then a fresh lowercase UUID, so a retry
         * that passes the same id reuses the same requestId.
         */
        val requestId = clientRequestId ?: intentId ?: UUID.randomUUID().toString().lowercase()
        val body = JSONObject().apply {
            put("type", "cc_send")
            put("sessionId", sessionId)
            put("requestId", requestId)
            put("content", content)
            cwd?.let { put("cwd", it) }
            intentId?.let { put("intentId", it) }
        }
        val protectedEncodings = mapOf(
            "content" to E2EProtectedFrame.Encoding.TEXT,
            "cwd" to E2EProtectedFrame.Encoding.TEXT,
        )
        val frame = e2eSealFrame(
            payload = body,
            protectedEncodings = protectedEncodings,
            sessionId = sessionId,
            engine = engine,
        )
        val result = try {
            post("/api/v1/$engine/send", e2eHttpBody(frame), onHandoff = onHandoff) as JSONObject
        } catch (e: Exception) {
            // Map transport failures to session-not-found or bridge-offline errors where they apply.
            val msg = e.message ?: ""
            // A codex session-not-found is reported as undelivered and retryable.
            if (engine == "codex" && codexSendSessionNotFound(e.message)) {
                throw CCSendUndeliveredException("session_not_found", safeToRetry = true)
            }
            // "cc" relies on isCCOfflineAdmission, while other engines treat any message
            // containing "HTTP 503" as the bridge being offline.
            if ((engine == "cc" && isCCOfflineAdmission(e)) ||
                (engine != "cc" && msg.contains("HTTP 503"))
            ) {
                throw CCBridgeOfflineException()
            }
            throw e
        }
        val cloudQueued = result.optBoolean("cloudQueued", false)
        val intentState = result.optJSONObject("intent")?.optString("state", null)
        /**
         * The isNull check turns a JSON null into Kotlin null instead of letting optString coerce
         * it to text.
         */
        val deliveryError = if (result.isNull("deliveryError")) null else result.optString("deliveryError", null)
        /**
         * This stays null when the field is absent or JSON null, so "no opinion" is kept apart
         * from an explicit false.
         */
        val safeToRetry = if (result.has("safeToRetry") && !result.isNull("safeToRetry")) {
            result.getBoolean("safeToRetry")
        } else {
            null
        }
        /**
         * For "cc" the hint comes from the delivery error plus the server flag; other engines read
         * intent.safeToRetry and default to false.
         */
        val safeToRetryHint = if (engine == "cc") {
            ccPermitsDeliveryRetry(deliveryError, safeToRetry)
        } else {
            result.optJSONObject("intent")?.optBoolean("safeToRetry", false) ?: false
        }
        val deliveryUnconfirmed = codexSendIsUnconfirmed(
            deliveryStateLabel = intentState,
            deliveryErrorCode = deliveryError,
        )
        val decision = codexSendReceiptDecision(
            requestId = result.optString("requestId", requestId),
            hasDeliveredField = result.has("delivered"),
            delivered = result.optBoolean("delivered", false),
            cloudQueued = cloudQueued,
            deliveryPending = result.optBoolean("deliveryPending", false),
            deliveryStateLabel = intentState,
            deliveryErrorCode = deliveryError,
            safeToRetryHint = safeToRetryHint,
            hasUsablePosition = result.optBoolean("queued", false),
        )

        /**
         * An explicit rejection throws instead of returning a result; the reason falls back to
         * "delivery_failed".
         */
        if (ccSendWasExplicitlyRejected(
                cloudQueued = cloudQueued,
                hasDeliveredField = result.has("delivered"),
                delivered = result.optBoolean("delivered", false),
                deliveryStateLabel = intentState,
                deliveryErrorCode = deliveryError,
            )
        ) {
            throw CCSendUndeliveredException(
                reason = result.optString("deliveryError", "delivery_failed"),
                safeToRetry = safeToRetryHint,
                serverSafeToRetry = safeToRetry,
            )
        }

        return CcSendResult(
            result.optString("requestId", ""),
            cloudQueued,
            ccSendWasExplicitlyConfirmed(
                hasDeliveredField = result.has("delivered"),
                delivered = result.optBoolean("delivered", false),
            ),
            intentState,
            safeToRetryHint,
            deliveryUnconfirmed,
            decision,
            safeToRetry,
        )
    }

    suspend fun ccAnswer(
        sessionId: String,
        controlRequestId: String,
        originalInput: JSONObject,
        answers: Map<String, Any>,
        engine: String = "cc",
    ) {
        val answersJSON = JSONObject().apply {
            // List values become JSONArray; all other values are stored as given.
            answers.forEach { (key, value) -> put(key, if (value is List<*>) JSONArray(value) else value) }
        }
        // Round-tripping through a string copies originalInput, so adding "answers" leaves the
        // caller's object unchanged.
        val updatedInput = JSONObject(originalInput.toString()).apply {
            put("answers", answersJSON)
        }
        val body = JSONObject().apply {
            put("type", "cc_answer")
            put("sessionId", sessionId)
            put("controlRequestId", controlRequestId)
            put("updatedInput", updatedInput)
        }
        val protectedEncodings = mapOf(
            "updatedInput" to E2EProtectedFrame.Encoding.JSON,
        )
        val frame = e2eSealFrame(
            payload = body,
            protectedEncodings = protectedEncodings,
            sessionId = sessionId,
            engine = engine,
        )
        try {
            post("/api/v1/$engine/answer", e2eHttpBody(frame)) as JSONObject
        } catch (e: Exception) {
            // Only an "HTTP 503" message maps to bridge offline here, whatever the engine.
            if (e.message?.contains("HTTP 503") == true) throw CCBridgeOfflineException()
            throw e
        }
    }

}
