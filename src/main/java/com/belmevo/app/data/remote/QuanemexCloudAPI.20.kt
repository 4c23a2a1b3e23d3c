package com.belmevo.app.data.remote

import com.belmevo.app.data.crypto.E2EProtectedFrame
import javax.inject.Singleton
import org.json.JSONObject

@Singleton
class QuanemexCloudAPI {

    companion object {
        private const val TAG = "QuanemexCloudAPI"
    }

    // ========== Engine Room Terminal ==========

    /** Engine Room: ask the server to stop a terminal. Sent as a sealed E2E frame via REST. */
    suspend fun ccTermStop(termId: String, sessionId: String, engine: String) {
        val outer = JSONObject()
            .put("type", "cc_term_stop")
            .put("termId", termId)
            .put("sessionId", sessionId)
            .put("intent", "cc_term_stop")
        // Sealing failures and post failures both reach the caller here, unlike ccDetach. Only the
        // "intent" field gets an explicit encoding in the map.
        post("/api/v1/$engine/term/stop", e2eSealFrame(outer, mapOf("intent" to E2EProtectedFrame.Encoding.TEXT), sessionId, engine).let(::e2eHttpBody))
    }

    // ========== Device Tool Handshake ==========

    /**
     * Device Tool: Submit a tool execution result to the server.
     */
    suspend fun ccDeviceToolResult(
        callId: String,
        success: Boolean,
        result: String? = null,
        error: String? = null,
        engine: String = "cc",
    ) {
        val body = JSONObject().apply {
            put("callId", callId)
            put("success", success)
            // A null result or error leaves its key out rather than sending a JSON null.
            if (result != null) put("result", result)
            if (error != null) put("error", error)
        }
        post("/api/v1/$engine/device-tool-result", body)
    }

    // ========== Device Skill Preferences (global) ==========

    suspend fun getGlobalDeviceSkillPreferences(): List<DeviceSkillPreference> {
        val response = get("/api/v1/device-skills")
        val arr = response.optJSONArray("preferences") ?: return emptyList()
        return (0 until arr.length()).map { i ->
            val obj = arr.getJSONObject(i)
            // getString and getBoolean throw if an entry lacks skillId or enabled, failing the
            // whole list. Only a missing "preferences" array gives an empty result.
            DeviceSkillPreference(obj.getString("skillId"), obj.getBoolean("enabled"))
        }
    }

    suspend fun setGlobalDeviceSkillPreferences(updates: List<DeviceSkillPreference>) {
        val body = JSONObject().apply {
            // An empty updates list still sends "updates" as an empty array.
            put("updates", org.json.JSONArray().apply {
                updates.forEach { pref ->
                    put(JSONObject().apply {
                        put("skillId", pref.skillId)
                        put("enabled", pref.enabled)
                    })
                }
            })
        }
        // Uses PUT on the same path that the getter reads with GET.
        put("/api/v1/device-skills", body)
    }

    // ========== Watch / Unwatch ==========

    /**
     * Ask the server to watch a session via REST. Failures are only logged.
     */
    suspend fun ccWatch(sessionId: String, engine: String = "cc") {
        // Exceptions are logged, not rethrown, so callers cannot tell whether the watch request
        // reached the server.
        try {
            val body = JSONObject().put("sessionId", sessionId)
            post("/api/v1/$engine/watch", body)
        } catch (e: Exception) {
            android.util.Log.w(TAG, "ccWatch: ${e.message}")
        }
    }

    /**
     * Ask the server to stop watching a session via REST. Failures are only logged.
     */
    suspend fun ccUnwatch(sessionId: String, engine: String = "cc") {
        try {
            val body = JSONObject().put("sessionId", sessionId)
            post("/api/v1/$engine/unwatch", body)
        } catch (e: Exception) {
            android.util.Log.w(TAG, "ccUnwatch: ${e.message}")
        }
    }

    /**
     * Detach from a session. Sent as an encrypted envelope via REST; failures are only logged.
     */
    suspend fun ccDetach(sessionId: String, engine: String = "cc") {
        try {
            val outer = JSONObject()
                .put("type", "cc_detach")
                .put("sessionId", sessionId)
                .put("intent", "cc_detach")
            // This is inside the try, so a sealing failure is logged and swallowed like a network
            // failure.
            post("/api/v1/$engine/detach", e2eSealFrame(outer, mapOf("intent" to E2EProtectedFrame.Encoding.TEXT), sessionId, engine).let(::e2eHttpBody))
        } catch (e: Exception) {
            android.util.Log.w(TAG, "ccDetach: ${e.message}")
        }
    }
}
