/*
 * Stores a device's session catalog as a "sessions" JSON array under a per-device key, and reads
 * it back.
 */
package com.belmevo.app.ui.kimi

import org.json.JSONArray
import org.json.JSONObject

object ManagedAgentCatalogCache {
    private const val MAXIMUM_ROWS = 10_000
    fun key(device: String) = "catalog|$device"
    /**
     * Rows beyond 10,000 are dropped.
     */
    fun encode(rows: List<JSONObject>): String = JSONObject().put("sessions", JSONArray(rows.take(MAXIMUM_ROWS))).toString()
    fun decode(payload: JSONObject?): List<JSONObject>? = payload?.optJSONArray("sessions")?.let { value -> (0 until value.length()).mapNotNull(value::optJSONObject) }
}
