package com.belmevo.app.data.remote

import com.belmevo.app.data.model.VoiceHistoryRecord
import com.belmevo.app.data.subscription.SubscriptionAccount
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import org.json.JSONArray
import org.json.JSONObject

@Singleton
class QuanemexCloudAPI @Inject constructor(
    private val auth: SupabaseAuth
) {

    // ── E2EE session keys ──────────────────────────────────────────────────────

    /**
     * GET /api/v1/<engine>/peer-keys?exclude=<deviceId> — fetch the other devices' pub keys.
     * Returns an empty object on error.
     */
    suspend fun getPeerKeys(engine: String, excludeDeviceId: String, account: SubscriptionAccount? = null): JSONObject {
        // Any failure, including a response that is not an object and fails the cast, yields an
        // empty object, so callers cannot tell "no peers" from an error.
        return try {
            val encoded = java.net.URLEncoder.encode(excludeDeviceId, "UTF-8")
            get("/api/v1/$engine/peer-keys?exclude=$encoded", account = account) as JSONObject
        } catch (e: CancellationException) {
            // Rethrow so coroutine cancellation is not turned into an empty result by the catch
            // below; on the JVM, kotlinx's CancellationException is this same type.
            throw e
        } catch (e: Exception) {
            android.util.Log.w("QuanemexCloudAPI", "getPeerKeys: ${e.message}")
            JSONObject()
        }
    }

    /** GET /api/v1/<engine>/session-keys?sessionId=X&deviceId=Y — fetch per-session pub keys. */
    suspend fun getSessionKeys(
        engine: String,
        sessionId: String,
        deviceId: String,
        account: SubscriptionAccount? = auth.getRequestAccount()
    ): JSONObject {
        return try {
            // Both query values are encoded, so ids holding "&" or "=" cannot split into extra
            // parameters.
            val enc = { s: String -> java.net.URLEncoder.encode(s, "UTF-8") }
            get("/api/v1/$engine/session-keys?sessionId=${enc(sessionId)}&deviceId=${enc(deviceId)}", account = account) as JSONObject
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            android.util.Log.w("QuanemexCloudAPI", "getSessionKeys: ${e.message}")
            JSONObject()
        }
    }

    /** POST /api/v1/<engine>/session-keys/batch — fetch stored session keys for multiple sessions in one request. */
    suspend fun getSessionKeysBatch(
        engine: String,
        sessionIds: List<String>,
        deviceId: String,
        account: SubscriptionAccount? = auth.getRequestAccount()
    ): JSONObject {
        return try {
            post("/api/v1/$engine/session-keys/batch", JSONObject().apply {
                put("deviceId", deviceId)
                // The list is sent as a JSON array; an empty list still sends "[]".
                put("sessionIds", JSONArray(sessionIds))
            }, account = account) as JSONObject
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            android.util.Log.w("QuanemexCloudAPI", "getSessionKeysBatch: ${e.message}")
            JSONObject()
        }
    }

    /** POST /api/v1/<engine>/session-keys — store a per-session pub key. */
    suspend fun postSessionKeys(engine: String, body: JSONObject): JSONObject {
        return try {
            post("/api/v1/$engine/session-keys", body) as JSONObject
        } catch (e: Exception) {
            android.util.Log.w("QuanemexCloudAPI", "postSessionKeys: ${e.message}")
            JSONObject()
        }
    }

    /** GET /api/v1/<engine>/support-grant — list support-access grants. */
    suspend fun getSupportGrants(engine: String): JSONObject {
        return try {
            get("/api/v1/$engine/support-grant") as JSONObject
        } catch (e: Exception) {
            android.util.Log.w("QuanemexCloudAPI", "getSupportGrants: ${e.message}")
            JSONObject()
        }
    }

    /** POST /api/v1/<engine>/support-grant — create or update a support-access grant. */
    suspend fun postSupportGrant(engine: String, body: JSONObject): JSONObject {
        return try {
            post("/api/v1/$engine/support-grant", body) as JSONObject
        } catch (e: Exception) {
            android.util.Log.w("QuanemexCloudAPI", "postSupportGrant: ${e.message}")
            JSONObject()
        }
    }

    /** DELETE /api/v1/<engine>/support-grant/<grantId> — revoke a support-access grant. */
    suspend fun deleteSupportGrant(engine: String, grantId: String): Boolean {
        return try {
            delete("/api/v1/$engine/support-grant/$grantId")
            // True only when delete() returned without throwing.
            true
        } catch (e: Exception) {
            android.util.Log.w("QuanemexCloudAPI", "deleteSupportGrant: ${e.message}")
            false
        }
    }

    /** GET /api/v1/voice-history — returns an empty list on error. */
    suspend fun getVoiceHistory(): List<VoiceHistoryRecord> {
        return try {
            val json = get("/api/v1/voice-history") as JSONObject
            // A response without "entries" gives an empty list rather than an error.
            val arr = json.optJSONArray("entries") ?: JSONArray()
            (0 until arr.length()).map { i ->
                val entry = arr.getJSONObject(i)
                // Fallbacks keep one missing field from dropping the entry: an entry at index 2
                // without "id" gets id "2", and a missing "duration" gives 0 ms. An element that
                // is not an object still throws and empties the whole list.
                VoiceHistoryRecord(
                    id = entry.optString("id", i.toString()),
                    transcript = entry.optString("transcript", ""),
                    durationMs = entry.optInt("duration", 0),
                    createdAt = entry.optString("createdAt", "")
                )
            }
        } catch (e: Exception) {
            android.util.Log.w("QuanemexCloudAPI", "getVoiceHistory stub: ${e.message}")
            emptyList()
        }
    }
}
