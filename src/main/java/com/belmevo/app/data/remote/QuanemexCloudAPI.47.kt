package com.belmevo.app.data.remote

import com.belmevo.app.data.crypto.E2EKeyStore
import com.belmevo.app.data.crypto.E2EProtectedFrame
import com.belmevo.app.data.local.PreferencesManager
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

@Singleton
class QuanemexCloudAPI @Inject constructor(
    private val auth: SupabaseAuth,
    private val prefs: PreferencesManager,
    private val e2eKeyStore: E2EKeyStore,
    private val client: OkHttpClient,
) {

    suspend fun setGrokPermissionMode(sessionId: String, mode: String) {
        val response = post(
            "/api/v1/grok/sessions/$sessionId/permission-mode",
            JSONObject()
                .put("requestId", java.util.UUID.randomUUID().toString())
                .put("permissionMode", mode),
        )
        // A missing "ok" reads as false, so any reply without ok=true throws with this fixed 409
        // message, whatever the real status was.
        if (!response.optBoolean("ok")) {
            throw Exception("HTTP 409: ${response.optString("error")}")
        }
    }

    // ── Grok Cloud REST + live event stream ───────────────────────

    /** Cancel an in-flight Grok turn by correlation id without starting a new
     *  turn. Returns true when the server reports `cancelled` or `ok`. */
    suspend fun cancelGrok(sessionId: String, requestId: String): Boolean {
        val response = post(
            "/api/v1/grok/sessions/$sessionId/cancel",
            JSONObject().put("requestId", requestId),
        )
        // Either flag counts as success; absent keys read as false.
        return response.optBoolean("cancelled") || response.optBoolean("ok")
    }

    /** Stop a Claude turn cleanly. Only a wrapped receipt that matches the
     *  session and request is trusted; when E2E protection is required and
     *  the edge answers in plaintext, the result is `unproven`. */
    suspend fun interruptClaude(sessionId: String, requestId: String): String {
        val inner = JSONObject().put("type", "cc_interrupt")
            .put("sessionId", sessionId).put("requestId", requestId)
        val sealed = e2eSealFrame(inner, emptyMap(), sessionId, "cc")
        val response = post("/api/v1/cc/interrupt", e2eHttpBody(sealed))

        // A protectedFrame in the response selects the sealed path; without it the raw response is
        // treated as plaintext.
        response.optJSONObject("protectedFrame")?.let { frame ->
            val opened = E2EProtectedFrame.openInbound(
                frame, "cc", e2eKeyStore, prefs.e2eProtectionRequired)
            val wrapped = opened.optJSONObject("payload")
                ?: throw IllegalArgumentException("e2e_interrupt_receipt_malformed")
            // A receipt counts only if the type, kind and session match and the payload echoes
            // this requestId; any mismatch throws rather than returning an outcome.
            if (opened.optString("type") != "cc_event"
                || opened.optString("kind") != "interrupt_receipt"
                || opened.optString("sessionId") != sessionId
                || wrapped.optString("requestId") != requestId) {
                throw IllegalStateException("e2e_interrupt_receipt_mismatch")
            }
            return claudeInterruptOutcome(wrapped)
        }
        // Edge answered in plaintext: acceptable only when E2E is not required.
        if (prefs.e2eProtectionRequired) return "unproven"
        return claudeInterruptOutcome(response)
    }

    private fun grokWatchPath(
        path: String,
        onSeq: (Int) -> Unit,
    ): Flow<GrokEvent> = flow {
        // The scope is captured once, so the pre-call check and every re-check test the same
        // scope.
        val scoped = grokScopedRequest(path)
        val token = auth.getValidToken().getOrThrow()
        val request = Request.Builder()
            .url("https://api.cloud-service.example${scoped.path}")
            .addHeader("Authorization", "Bearer $token")
            .addHeader("X-Belmevo-Platform", "android")
            .addHeader("X-Belmevo-Version", "3.1.10")
            .addHeader("Accept", "text/event-stream")
            .get()
            .build()
        // No read timeout for a long-lived stream.
        val stream = client.newBuilder().readTimeout(0, TimeUnit.SECONDS).build()
        // Runs after the suspending token fetch, so the scope is checked again just before the
        // call is created.
        checkGrokScope(scoped)
        val call = stream.newCall(request)
        // assertCurrent lets the transport re-check that the Grok scope is still current.
        emitAll(GrokWatchTransport.events(
            call = call,
            assertCurrent = { checkGrokScope(scoped) },
            onSeq = onSeq,
            onError = this@QuanemexCloudAPI::grokWatchError,
        ))
    }.flowOn(Dispatchers.IO)

}
