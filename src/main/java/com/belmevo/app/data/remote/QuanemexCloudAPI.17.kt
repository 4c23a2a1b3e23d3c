package com.belmevo.app.data.remote

import com.belmevo.app.data.crypto.E2EKeyStore
import com.belmevo.app.data.crypto.E2EProtectedFrame
import com.belmevo.app.data.local.PreferencesManager
import java.net.URLEncoder
import java.util.Locale
import javax.inject.Inject
import javax.inject.Singleton
import okhttp3.HttpUrl
import org.json.JSONObject

@Singleton
class QuanemexCloudAPI @Inject constructor(
    internal val prefs: PreferencesManager,
    internal val e2eKeyStore: E2EKeyStore,
) {

    companion object {
        /** Only HTTPS URLs whose host is on the trusted media list are accepted. */
        internal fun isTrustedMediaUrl(url: HttpUrl): Boolean =
            url.scheme == "https" && TRUSTED_MEDIA_HOSTS.contains(url.host.lowercase(Locale.ROOT))
    }

    suspend fun ccDeny(sessionId: String, controlRequestId: String, message: String, engine: String) {
        val frame = JSONObject()
        frame.put("type", "cc_deny")
        frame.put("sessionId", sessionId)
        frame.put("controlRequestId", controlRequestId)
        frame.put("message", message)
        val path = "/api/v1/$engine/deny"
        // The deny message is end-to-end protected as text
        val sealed = e2eSealFrame(
            frame,
            mapOf("message" to E2EProtectedFrame.Encoding.TEXT),
            sessionId,
            engine,
        )
        post(path, e2eHttpBody(sealed))
    }

    suspend fun codexRespondControl(
        sessionId: String,
        controlRequestId: String,
        idempotencyKey: String,
        action: String,
        response: JSONObject? = null,
        message: String? = null,
        routeEvidence: JSONObject? = null,
    ): CodexControlSubmitResult {
        val isAnswer = action == "answer"
        val frame = JSONObject()
        // Any action other than "answer" is sent as a deny.
        frame.put("type", if (isAnswer) "cc_answer" else "cc_deny")
        frame.put("sessionId", sessionId)
        frame.put("controlRequestId", controlRequestId)
        // The idempotency key travels as responseId, so a resubmitted response carries the same
        // id.
        frame.put("responseId", idempotencyKey)
        if (isAnswer) {
            // A missing response is sent as an empty object, not omitted.
            frame.put("updatedInput", response ?: JSONObject())
        } else {
            frame.put("message", message ?: "Denied from phone")
        }
        if (routeEvidence != null) {
            frame.put("routeEvidence", routeEvidence)
        }
        // Only the answer payload or the deny message is end-to-end protected
        val protectedFields = if (isAnswer) {
            mapOf("updatedInput" to E2EProtectedFrame.Encoding.JSON)
        } else {
            mapOf("message" to E2EProtectedFrame.Encoding.TEXT)
        }
        val sealed = e2eSealFrame(frame, protectedFields, sessionId, "codex")
        val result = post("/api/v1/codex/control/respond", e2eHttpBody(sealed))
        val ok = result.optBoolean("ok", false)
        val status = result.optString("status", "unknown")
        // The isNull check keeps a JSON null error from becoming the literal string "null".
        val error = if (!result.isNull("error")) result.optString("error", null) else null
        return CodexControlSubmitResult(ok, status, error)
    }

    suspend fun getCodexPendingControls(sessionId: String): List<CodexPendingControl> {
        // Form-encoding keeps characters such as & or = in the session id from breaking the query.
        val encodedSessionId = URLEncoder.encode(sessionId, "UTF-8")
        val response = get("/api/v1/codex/control/pending?sessionId=$encodedSessionId")
        val controls = response.optJSONArray("controls")
            ?: error("Incomplete Codex controls snapshot")
        // Any malformed entry throws and discards the whole list, so callers never get a partial
        // snapshot.
        return (0 until controls.length()).map { index ->
            val control = controls.optJSONObject(index) ?: error("Invalid Codex control")
            val controlRequestId = control.optString("controlRequestId", "")
            val state = control.optString("state", "")
            var payload = control.optJSONObject("displayPayload")
                ?: error("Missing Codex control payload")
            val protectedFrame = payload.optJSONObject("protectedFrame")
            // A frame that fails to open is treated as missing
            val decrypted = protectedFrame?.let { frame ->
                runCatching {
                    E2EProtectedFrame.openInbound(frame, "codex", e2eKeyStore, prefs.e2eProtectionRequired)
                }.getOrNull()
            }
            // Any protected frame that fails to open or verify aborts the whole snapshot, so the
            // plaintext display payload is never used in its place.
            if (payload.has("protectedFrame") && decrypted == null) {
                error("Cannot decrypt Codex controls snapshot")
            }
            if (payload.has("protectedFrame")) {
                // The decrypted "input" object replaces the display payload, so callers see only
                // the opened content when a frame was present.
                payload = decrypted?.optJSONObject("input")
                    ?: error("Missing decrypted Codex control payload")
            }
            // Prefer the decrypted route evidence; otherwise build it from the plain control fields
            val routeEvidence = decrypted?.optJSONObject("routeEvidence") ?: run {
                val fallback = JSONObject()
                control.optString("runtimeId").takeIf { it.isNotBlank() }
                    ?.let { fallback.put("runtimeId", it) }
                control.optString("executionLeaseId").takeIf { it.isNotBlank() }
                    ?.let { fallback.put("executionLeaseId", it) }
                if (control.has("connectionEpoch")) {
                    // A present epoch is always copied, even 0, and optInt gives 0 for a
                    // non-numeric value.
                    fallback.put("connectionEpoch", control.optInt("connectionEpoch"))
                }
                // With no runtime, lease or epoch fields, route evidence is null instead of an
                // empty object.
                fallback.takeIf { it.length() > 0 }
            }
            if (controlRequestId.isNotEmpty() && state.isNotEmpty()) {
                CodexPendingControl(controlRequestId, state, payload, routeEvidence)
            } else {
                error("Invalid Codex control identity")
            }
        }
    }

    suspend fun ccAnswerAskUser(
        requestId: String,
        answers: Map<String, String>?,
        dismissed: Boolean = false,
        engine: String = "cc",
    ): Boolean {
        val body = JSONObject()
        body.put("requestId", requestId)
        // A dismissal sends no answers; null answers otherwise become an empty object.
        if (dismissed) {
            body.put("dismissed", true)
        } else {
            val answersJson = JSONObject()
            answers?.forEach { (key, value) -> answersJson.put(key, value) }
            body.put("answers", answersJson)
        }
        val response = post("/api/v1/$engine/ask-user/answer", body)
        // A reply without "matched" counts as unmatched.
        return response.optBoolean("matched", false)
    }
}
