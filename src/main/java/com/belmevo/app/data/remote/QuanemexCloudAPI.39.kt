package com.belmevo.app.data.remote

import android.net.Uri
import android.util.Log
import com.belmevo.app.data.subscription.SubscriptionAccount
import com.belmevo.app.ui.remote.RemoteDictationQuotaRow
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

@Singleton
class QuanemexCloudAPI @Inject constructor(
    private val auth: SupabaseAuth,
    private val client: OkHttpClient
) {
    // ── Dictation quota ─────────────────────────────────────────────

    suspend fun dictationQuota(account: SubscriptionAccount? = null): RemoteDictationQuotaRow? =
        withContext(Dispatchers.IO) {
            try {
                val req = addAuth(Request.Builder().url("https://api.cloud-service.example/api/v1/dictation/quota"), account).get().build()
                client.newCall(req).execute().use { resp ->
                    if (resp.code != 200) return@withContext null
                    resp.body?.string()?.let { json ->
                        val payload = JSONObject(json)
                        checkRequestAccount(account)
                        RemoteDictationQuotaRow.decode(payload)
                    }
                }
            } catch (e: CancellationException) {
                // Only rethrow when the surrounding job itself was cancelled.
                if (coroutineContext[Job]?.isActive == false) throw e
                // Any other cancellation, such as one thrown inside the call while this job is
                // still active, counts as a failed fetch.
                null
            } catch (_: Exception) {
                // Network, HTTP and JSON parse failures all return null instead of throwing.
                null
            }
        }

    // ── Voice-clip history ──────────────────────────────────────────

    suspend fun patchVoiceClip(id: String, fields: JSONObject): JSONObject = patch(
        "/api/v1/voice-clips/${Uri.encode(id)}",
        fields,
    )

    /**
     * Fetches every page of up to 200 clips, following nextCursor, and appends them in the order
     * received. Errors from get, or a response without "clips", propagate.
     */
    suspend fun accountVoiceHistory(account: SubscriptionAccount?): JSONArray {
        val out = JSONArray()
        val seen = mutableSetOf<String>()
        var before: String? = null
        do {
            val query = "?limit=200" + (before?.let { "&before=${Uri.encode(it)}" } ?: "")
            val response = get("/api/v1/voice-clips$query", account = account)
            val items = response.getJSONArray("clips")
            for (index in 0 until items.length()) out.put(items.getJSONObject(index))
            // optString gives "" for a missing key and "null" for a JSON null, so both mean there
            // are no more pages.
            before = response.optString("nextCursor").takeIf { it.isNotBlank() && it != "null" }
            // Stops if the server hands back a cursor it already gave, which would otherwise loop
            // forever. The check throws IllegalStateException("invalid_history_cursor").
            check(before == null || seen.add(before)) { "invalid_history_cursor" }
        } while (before != null)
        return out
    }

    suspend fun accountVoiceClip(
        id: String,
        account: SubscriptionAccount?,
    ): JSONObject = get("/api/v1/voice-clips/${Uri.encode(id)}", account = account)

    suspend fun deleteAccountVoiceClip(id: String, account: SubscriptionAccount?) {
        delete("/api/v1/voice-clips/${Uri.encode(id)}", account = account)
    }

    // ── E2E policy ──────────────────────────────────────────────────

    /**
     * Typed view of the backend encryption policy. `confirmed` is null when the
     * response has no `confirmed` field or it is null.
     */
    data class E2EPolicyResponse(
        val enabled: Boolean,
        val revision: Int,
        val confirmed: Boolean?,
        val pendingEngines: List<String>,
    )

    /**
     * A missing "enabled" means enabled, and a missing "revision" means 0.
     */
    private fun decodeE2EPolicy(json: JSONObject): E2EPolicyResponse = E2EPolicyResponse(
        enabled = json.optBoolean("enabled", true),
        revision = json.optInt("revision", 0),
        confirmed = if (json.has("confirmed") && !json.isNull("confirmed"))
            json.optBoolean("confirmed") else null,
        pendingEngines = json.optJSONArray("pendingEngines").stringList(),
    )

    /** `GET /api/v1/e2e/policy`. */
    suspend fun e2eFetchPolicy(account: SubscriptionAccount? = auth.getRequestAccount()): E2EPolicyResponse =
        decodeE2EPolicy(get("/api/v1/e2e/policy", account = account))

    /** `PUT /api/v1/e2e/policy` with `{enabled}`. */
    suspend fun e2eSetPolicy(
        enabled: Boolean,
        account: SubscriptionAccount? = auth.getRequestAccount(),
    ): E2EPolicyResponse = decodeE2EPolicy(put("/api/v1/e2e/policy", JSONObject().put("enabled", enabled), account))

    // ── E2E device-key publish + read ────────────────────────────────

    /** Publishes this device's key data for [engine]. */
    suspend fun publishDeviceKey(
        engine: String,
        body: JSONObject,
        account: SubscriptionAccount? = auth.getRequestAccount(),
    ): JSONObject = post("/api/v1/$engine/device-keys", body, account = account)

    suspend fun getDeviceKeys(engine: String): JSONObject =
        try {
            get("/api/v1/$engine/device-keys")
        } catch (e: Exception) {
            // Failures are logged and return an empty object, so callers see the same result for
            // an error and for no keys.
            Log.w("QuanemexCloudAPI", "getDeviceKeys: ${e.message}")
            JSONObject()
        }
}
