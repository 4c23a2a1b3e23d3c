package com.belmevo.app.data.remote

import java.net.URLEncoder
import javax.inject.Inject
import javax.inject.Singleton
import org.json.JSONArray
import org.json.JSONObject

@Singleton
class QuanemexCloudAPI @Inject constructor(private val auth: SupabaseAuth) {
    suspend fun getEngineUsageSnapshot(engine: String, deviceId: String?): EngineUsageResponse {
            // Both values are captured before the request so the reply can be checked against the
            // state it was asked for.
            val requestedDevice = deviceId
            val requestAccount = auth.getCurrentUserId()
            // A null deviceId sends no query string; a given one is URL-encoded, so "a b" becomes
            // "?deviceId=a+b".
            val query = deviceId?.let { "?deviceId=${URLEncoder.encode(it, "UTF-8")}" }.orEmpty()
            val o = get("/api/v1/$engine/usage$query")
            // Reply-time guard: account/device moved between send and decode.
            if (requestAccount != auth.getCurrentUserId()) throw IllegalStateException("usage_account_changed")
            val source = ccStr(o, "sourceDeviceId")
            // The device check runs only when a device was requested; with a null deviceId any
            // source is accepted.
            if (requestedDevice != null && source != requestedDevice) throw IllegalStateException("usage_device_changed")
            val arr = o.optJSONArray("windows")
            val windows = mutableListOf<EngineUsageWindow>()
            // A missing "windows" array yields an empty list, and entries that are not objects are
            // skipped.
            for (i in 0 until (arr?.length() ?: 0)) {
                val item = arr?.optJSONObject(i) ?: continue
                // Non-finite numbers become null, and sourceUpdatedAt must also be positive, so 0
                // reads as absent.
                windows.add(EngineUsageWindow(
                    item.optString("id"),
                    item.optDouble("usedPercent", Double.NaN).takeIf { it.isFinite() },
                    item.optDouble("resetsAt", Double.NaN).takeIf { it.isFinite() },
                    item.optDouble("sourceUpdatedAt", Double.NaN).takeIf { it.isFinite() && it > 0 }
                ))
            }
            // A reply without "stale" counts as stale, and an observedAt of zero or less becomes
            // null.
            return EngineUsageResponse(windows, o.optDouble("observedAt", Double.NaN).takeIf { it.isFinite() && it > 0 }, o.optBoolean("stale", true), source, ccStr(o, "sourceScope"), ccStr(o, "error"))
    }
    /** Reads the Grok usage window; null when the reply has none. */
    suspend fun getGrokUsage(): GrokUsageWindow? {
        val o = get("/api/v1/grok/usage").optJSONObject("window") ?: return null
        return GrokUsageWindow(
            id = o.optString("id"),
            usedPercent = o.optDouble("usedPercent", Double.NaN).takeIf { !it.isNaN() },
            remainingPercent = o.optDouble("remainingPercent", Double.NaN).takeIf { !it.isNaN() },
            resetsAt = o.optDouble("resetsAt", Double.NaN).takeIf { !it.isNaN() },
        )
    }
    suspend fun getGrokBridge(): GrokBridgeInfo {
        val o = get("/api/v1/grok/bridge")
        return GrokBridgeInfo(
            online = o.optBoolean("online"),
            ready = o.optBoolean("ready"),
            notReadyReason = o.optString("notReadyReason").takeIf { it.isNotBlank() },
        )
    }

    suspend fun getGrokSessions(): GrokSessionsResult {
        val result = decodeGrokSessions(get("/api/v1/grok/sessions"))
        // Sources are remembered only after the whole reply decodes, so a decode error records
        // nothing.
        rememberGrokSessionSources(result.sessions)
        return result
    }

    private fun decodeGrokSessions(o: JSONObject): GrokSessionsResult {
        val arr = o.optJSONArray("sessions") ?: JSONArray()
        // getJSONObject throws on a non-object entry, which fails the whole list rather than
        // skipping one session.
        val sessions = (0 until arr.length()).map { i ->
            val s = arr.getJSONObject(i)
            GrokSession(
                key = s.optString("key"),
                displayName = s.optString("displayName", s.optString("key")),
                status = s.optString("status", "idle"),
                cwd = s.optString("cwd"),
                presence = s.optString("presence", "idle"),
                activity = s.optString("activity", "idle").takeIf { it.isNotBlank() } ?: "idle",
                workPhase = grokOptionalString(s, "workPhase"),
                tuiPhase = grokOptionalString(s, "tuiPhase"),
                phaseStartedAt = grokOptionalString(s, "phaseStartedAt"),
                tuiLabel = grokOptionalString(s, "tuiLabel"),
                updatedAt = grokOptionalString(s, "updatedAt"),
                lastActiveAt = grokOptionalString(s, "lastActiveAt"),
                totalMessages = s.optInt("totalMessages", 0),
                model = grokOptionalString(s, "model"),
                effort = grokOptionalString(s, "effort"),
                permissionMode = grokOptionalString(s, "permissionMode"),
                gitBranch = grokOptionalString(s, "gitBranch"),
                lastTurnSummary = grokOptionalString(s, "lastTurnSummary"),
                pendingPromptId = grokOptionalString(s, "pendingPromptId"),
                pendingPromptTitle = grokOptionalString(s, "pendingPromptTitle"),
                activeFlags = s.optJSONArray("activeFlags")?.let { flags ->
                    buildList {
                        for (i in 0 until flags.length()) {
                            // Blank flags are dropped, and a missing "activeFlags" array gives an
                            // empty list.
                            flags.optString(i).takeIf { it.isNotBlank() }?.let { add(it) }
                        }
                    }
                }.orEmpty(),
                hasUnreadTurn = s.optBoolean("hasUnreadTurn"),
                sourceDeviceId = grokOptionalString(s, "sourceDeviceId")
            )
        }
        // An explicit JSON null is checked first because optString would return the text "null"
        // for it.
        return GrokSessionsResult(
            sessions = sessions,
            bridgeOnline = o.optBoolean("bridgeOnline"),
            ready = o.optBoolean("ready"),
            sourceDeviceId = if (o.isNull("sourceDeviceId")) null
                else o.optString("sourceDeviceId").takeIf { it.isNotBlank() }
        )
    }

    /**
     * POSTs the trimmed title to /api/v1/grok/sessions/:key/title and returns the session
     * with the title from the reply, or the trimmed title when the reply has none.
     */
    suspend fun renameGrokSession(session: GrokSession, title: String): GrokSession {
        val trimmed = title.trim()
        // Fails with IllegalArgumentException before any request; "  ab  " is sent as "ab", and 1
        // to 120 characters are allowed.
        require(trimmed.isNotEmpty() && trimmed.length <= 120)
        val o = post("/api/v1/grok/sessions/${session.key}/title", JSONObject().put("title", trimmed))
        // A blank or missing title in the reply falls back to the trimmed input.
        return session.copy(displayName = o.optString("title").takeIf { it.isNotBlank() } ?: trimmed)
    }

}
