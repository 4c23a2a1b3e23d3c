/*
 * Turns usage quota payloads in JSON into per-device, per-engine snapshots and stores the raw
 * payloads in an account-bound cache. `parse` validates a payload and keeps only its usable
 * windows. `outcome` uses `parse` to decide whether an incoming payload replaces, keeps or clears
 * the cached entry. `encodeCache` and `decodeCache` write the raw strings under an account id and
 * re-parse them on load, dropping entries that are no longer usable at the given time.
 */
package com.belmevo.app.ui.chat

import org.json.JSONObject

/** Cached usage quota of one engine reported by one source device, shown on AgentRail. */
data class AgentRailUsageSnapshot(
    val engine: String,
    val sourceDeviceId: String,
    val sourceScope: String?,
    val observedAt: Long,
    val windows: List<Window>,
) {
    data class Window(
        val usedPercent: Double,
        val resetsAt: Long?,
        val sourceUpdatedAt: Long?,
        val id: String? = null,
    )

    /**
     * Returns null once the snapshot is at least LIFETIME_MS old or no window is still open;
     * otherwise returns the highest open usedPercent, truncated and clamped, so windows at 73.9
     * and 12.0 give 73.
     */
    fun usedPercent(now: Long): Int? {
        if (now - observedAt >= LIFETIME_MS) return null
        /**
         * A window with a null resetsAt never counts as reset here.
         */
        val max = windows.filterNot { it.resetsAt != null && it.resetsAt <= now }
            .maxOfOrNull { it.usedPercent } ?: return null
        return max.toInt().coerceIn(0, 100)
    }

    /**
     * Replace carries the raw payload string so the cache can store it verbatim; Keep leaves the
     * cached entry as it is; Clear drops it.
     */
    sealed interface Outcome {
        data class Replace(val snapshot: AgentRailUsageSnapshot, val raw: String) : Outcome
        data object Keep : Outcome
        data object Clear : Outcome
    }

    companion object {
        const val CACHE_KEY = "quanemex.agentRail.usageCache"
        const val LIFETIME_MS = 86_400_000L
        val ENGINES = listOf("cc", "codex", "cursor", "grok")
        // Codex snapshots must carry a 64-character lowercase hex scope.
        private val credentialScope = Regex("[a-f0-9]{64}")

        fun outcome(
            engine: String,
            deviceId: String,
            json: JSONObject,
            previous: AgentRailUsageSnapshot?,
            now: Long,
        ): Outcome {
            // A blank device id, or a payload reported by a different device, never changes the
            // cache.
            if (deviceId.isBlank() || json.optString("sourceDeviceId") != deviceId) return Outcome.Keep
            var removePrevious = false
            if (engine == "codex") {
                // For codex, a missing scope keeps the old entry, a malformed scope clears it, and
                // a changed scope clears it whenever the new payload fails to parse.
                val scope = json.scope() ?: return Outcome.Keep
                if (!credentialScope.matches(scope)) return Outcome.Clear
                removePrevious = previous != null && previous.sourceScope != scope
            }
            val parsed = parse(engine, deviceId, json, now)
            return if (parsed != null) Outcome.Replace(parsed, json.toString())
            else if (removePrevious) Outcome.Clear else Outcome.Keep
        }

        /**
         * Produces {"accountId": id, "entries": {device: {engine: raw}}}, grouping the map's
         * (device, engine) keys by device.
         */
        fun encodeCache(accountId: String, raw: Map<Pair<String, String>, String>): String {
            val entries = JSONObject()
            raw.entries.groupBy { it.key.first }.forEach { (device, values) ->
                entries.put(device, JSONObject().apply { values.forEach { (key, value) -> put(key.second, value) } })
            }
            return JSONObject().put("accountId", accountId).put("entries", entries).toString()
        }

        fun decodeCache(accountId: String, stored: String?, now: Long): Map<Pair<String, String>, Pair<AgentRailUsageSnapshot, String>> {
            // Unparsable stored text, or a cache written for another account, yields an empty map.
            val root = stored?.let { runCatching { JSONObject(it) }.getOrNull() } ?: return emptyMap()
            if (root.optString("accountId") != accountId) return emptyMap()
            val entries = root.optJSONObject("entries") ?: return emptyMap()
            val out = mutableMapOf<Pair<String, String>, Pair<AgentRailUsageSnapshot, String>>()
            entries.keys().forEach { device ->
                val engines = entries.optJSONObject(device) ?: return@forEach
                engines.keys().forEach { engine ->
                    val raw = engines.optString(engine)
                    val parsed = runCatching { JSONObject(raw) }.getOrNull() ?: return@forEach
                    // Each entry is re-parsed against the current time, so it survives only while
                    // it still yields a usage percentage.
                    parse(engine, device, parsed, now)?.takeIf { it.usedPercent(now) != null }?.let {
                        out[device to engine] = it to raw
                    }
                }
            }
            return out
        }

        /** Parses a usage payload; returns null when it is stale, failed, from another device or has no valid window. */
        fun parse(engine: String, deviceId: String, json: JSONObject, now: Long): AgentRailUsageSnapshot? {
            // The payload must name this device and carry "ok" set to true.
            if (engine !in ENGINES || deviceId.isBlank() || json.optString("sourceDeviceId") != deviceId || json.optBoolean("ok") != true) return null
            // The literal text "null" is treated the same as an absent error.
            if (!json.optString("error").let { it.isBlank() || it == "null" }) return null
            // observedAt is in the same unit as now and must be positive and younger than
            // LIFETIME_MS.
            val observedAt = json.optDouble("observedAt").takeIf { it.isFinite() && it > 0 && now - it < LIFETIME_MS } ?: return null
            val scope = json.scope()
            if (engine == "codex" && (scope == null || !credentialScope.matches(scope))) return null
            // Accepts either a "windows" array or a single "window" object.
            val rawWindows = json.optJSONArray("windows")?.let { arr -> (0 until arr.length()).mapNotNull(arr::optJSONObject) }
                ?: listOfNotNull(json.optJSONObject("window"))
            val windows = rawWindows.mapNotNull { w ->
                val used = w.optDouble("usedPercent").takeIf { it.isFinite() && it in 0.0..100.0 } ?: return@mapNotNull null
                // A missing or null resetsAt passes as NaN; any other value must be finite and
                // positive, or only this window is dropped.
                val resetsAt = w.optDouble("resetsAt").takeIf { !w.has("resetsAt") || w.isNull("resetsAt") || it.isFinite() && it > 0 } ?: return@mapNotNull null
                // resetsAt is multiplied by 1000, so 1700000000 becomes 1700000000000 before it is
                // compared with now.
                val reset = resetsAt.takeIf { it.isFinite() }?.let { (it * 1_000).toLong() }
                if (reset != null && reset <= now) return@mapNotNull null
                val sourceUpdatedAt = w.optDouble("sourceUpdatedAt")
                // cc and codex windows need a sourceUpdatedAt above zero and no later than
                // observedAt.
                if (engine in setOf("cc", "codex") && !(sourceUpdatedAt.isFinite() && sourceUpdatedAt > 0 && sourceUpdatedAt <= observedAt)) return@mapNotNull null
                val updated = sourceUpdatedAt.takeIf { it.isFinite() && it > 0 }?.toLong()
                Window(used, reset, updated, w.optString("id").takeIf { it.isNotBlank() && it != "null" })
            }
            // A payload with no valid window yields no snapshot.
            if (windows.isEmpty()) return null
            return AgentRailUsageSnapshot(engine, deviceId, scope, observedAt.toLong(), windows)
        }

        private fun JSONObject.scope(): String? = optString("sourceScope").takeIf { it.isNotBlank() && it != "null" }
    }
}
