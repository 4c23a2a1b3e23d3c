package com.belmevo.app.ui.nextingtasks

import org.json.JSONObject

/** One row of the work ledger shown in the Console, decoded from a JSON payload. */
data class ConsoleWork(
    val id: String,
    val source: String,
    val sourceDeviceId: String,
    val sessionId: String,
    val turnId: String,
    val origin: String,
    val followed: Boolean,
    /** Where the runtime lives. */
    val execution: String,
    val observedAt: Long = 0L,
) {
    /** Human label for the source engine; falls back to the raw source. */
    val engine: String
        get() = mapOf(
            "cc" to "Claude",
            "codex" to "Codex",
            "cursor" to "Cursor",
            "grok" to "Grok",
            "computer" to "Next",
        )[source] ?: source

    companion object {
        /**
         * Throws JSONException if any required key is missing or has the wrong type; only
         * observedAt is optional and reads as 0 when absent.
         */
        fun decode(j: JSONObject) = ConsoleWork(
            id = j.getString("id"),
            source = j.getString("source"),
            sourceDeviceId = j.getString("sourceDeviceId"),
            sessionId = j.getString("sessionId"),
            turnId = j.getString("turnId"),
            origin = j.getString("origin"),
            followed = j.getBoolean("followed"),
            execution = j.getString("execution"),
            observedAt = j.optLong("observedAt"),
        )
    }
}
