package com.belmevo.app.data.remote

import com.belmevo.app.data.crypto.E2EKeyStore
import com.belmevo.app.data.crypto.E2EProtectedFrame
import com.belmevo.app.data.crypto.E2EProtectedFrame.Encoding.TEXT
import com.belmevo.app.data.local.PreferencesManager
import javax.inject.Inject
import javax.inject.Singleton
import org.json.JSONObject

// Suspending calls that send Codex control frames (interrupt, queue close, live steer
// and queue steer) through the end-to-end encrypted channel.
@Singleton
class QuanemexCloudAPI @Inject constructor(
    private val prefs: PreferencesManager,
    private val e2eKeyStore: E2EKeyStore,
) {
    suspend fun codexSteerLive(
        sessionId: String,
        content: String,
        requestId: String,
    ) {
        val plaintext = JSONObject()
            .put("type", "codex_steer_live")
            .put("sessionId", sessionId)
            .put("content", content)
            .put("requestId", requestId)
        // Only "content" is listed for TEXT encoding; the ids stay unlisted.
        val sensitiveEncoding = mapOf("content" to TEXT)
        val frame = e2eSealFrame(plaintext, sensitiveEncoding, sessionId, "codex")
        // The response is discarded; only a failure from post reaches the caller.
        post("/api/v1/codex/steer-live", e2eHttpBody(frame))
    }

    suspend fun codexQueueSteer(
        sessionId: String,
        itemId: String,
    ) {
        val plaintext = JSONObject()
            .put("type", "codex_queue_steer")
            .put("sessionId", sessionId)
            .put("itemId", itemId)
            .put("intent", "codex_queue_steer")
        val sensitiveEncoding = mapOf("intent" to TEXT)
        val frame = e2eSealFrame(plaintext, sensitiveEncoding, sessionId, "codex")
        post("/api/v1/codex/queue/steer", e2eHttpBody(frame))
    }

    /**
     * Returns the verified receipt payload, the plain response when protection is optional and no
     * protected frame came back, or an "unconfirmed" state echoing the ids.
     */
    suspend fun interruptCodex(sessionId: String, requestId: String, expectedTurnId: String): JSONObject {
        val plaintext = JSONObject()
            .put("type", "cc_interrupt")
            .put("sessionId", sessionId)
            .put("requestId", requestId)
            .put("expectedTurnId", expectedTurnId)
        // No field is listed for TEXT encoding here, unlike the steer and close frames.
        val frame = e2eSealFrame(plaintext, emptyMap(), sessionId, "codex")
        val response = post("/api/v1/codex/interrupt", e2eHttpBody(frame))
        // Without a protected receipt, the result is only trusted when protection is optional.
        val protectedFrame = response.optJSONObject("protectedFrame")
            ?: return response.takeIf { !prefs.e2eProtectionRequired }
                ?: JSONObject().put("requestId", requestId).put("expectedTurnId", expectedTurnId).put("state", "unconfirmed")
        val inbound = E2EProtectedFrame.openInbound(
            frame = protectedFrame,
            expectedDirection = "codex",
            keyStore = e2eKeyStore,
            requireProtection = prefs.e2eProtectionRequired,
        )
        // An opened frame with no payload object throws, so callers never get an empty receipt.
        val receipt = inbound.optJSONObject("payload")
            ?: throw IllegalArgumentException("e2e_interrupt_receipt_malformed")
        // A receipt counts only if it is an interrupt_receipt event for this same session, request
        // and expected turn; any other receipt throws instead of being returned.
        if (
            inbound.optString("type") != "cc_event" ||
            inbound.optString("kind") != "interrupt_receipt" ||
            inbound.optString("sessionId") != sessionId ||
            receipt.optString("requestId") != requestId ||
            receipt.optString("expectedTurnId") != expectedTurnId
        ) {
            throw IllegalStateException("e2e_interrupt_receipt_mismatch")
        }
        return receipt
    }

    suspend fun codexQueueClose(sessionId: String) {
        val plaintext = JSONObject()
            .put("type", "codex_queue_close")
            .put("sessionId", sessionId)
            .put("intent", "codex_queue_close")
        val sensitiveEncoding = mapOf("intent" to TEXT)
        val frame = e2eSealFrame(plaintext, sensitiveEncoding, sessionId, "codex")
        post("/api/v1/codex/queue/close", e2eHttpBody(frame))
    }

}
