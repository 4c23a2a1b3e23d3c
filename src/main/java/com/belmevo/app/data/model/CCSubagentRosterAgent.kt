package com.belmevo.app.data.model

import org.json.JSONArray
import org.json.JSONObject

/**
 * One subagent row in a roster response.
 *
 * Tolerant parse only: any row missing `toolUseId` or `status` is dropped, and
 * unknown extra fields are ignored.
 */
data class CCSubagentRosterAgent(
    val toolUseId: String,
    val agentId: String? = null,
    val agentType: String? = null,
    val description: String? = null,
    val status: String,
    val startedAt: String? = null,
    val endedAt: String? = null,
    val durationMs: Long? = null,
    val activity: String? = null,
    val tokens: Long? = null,
) {
    /** True when `status == "running"`. */
    val isRunning: Boolean get() = status == "running"

    companion object {
        /** Upper bound on the rows parsed from one `agents` array. */
        const val MAX_AGENTS = 50

        /**
         * Tolerant per-row parse. Returns null for a missing row or a row
         * lacking `toolUseId`/`status`.
         */
        private fun parse(o: JSONObject?): CCSubagentRosterAgent? {
            if (o == null) return null
            // An absent, JSON-null, non-string or empty value all count as missing, so the row is
            // dropped.
            val toolUseId = o.str("toolUseId") ?: return null
            val status = o.str("status") ?: return null
            // A fractional number is truncated by toLong, so 1500.7 becomes 1500.
            return CCSubagentRosterAgent(
                toolUseId = toolUseId,
                agentId = o.str("agentId"),
                agentType = o.str("agentType"),
                description = o.str("description"),
                status = status,
                startedAt = o.str("startedAt"),
                endedAt = o.str("endedAt"),
                durationMs = o.num("durationMs"),
                activity = o.str("activity"),
                tokens = o.num("tokens"),
            )
        }

        /**
         * Parse an `agents` array into an `ArrayList`.
         * Returns `null` when the array is null.
         * Rows that fail to parse (missing `toolUseId`/`status`) are dropped;
         * the array is capped at [MAX_AGENTS].
         */
        fun parseList(agents: JSONArray?): List<CCSubagentRosterAgent>? {
            if (agents == null) return null
            val out = ArrayList<CCSubagentRosterAgent>()
            // The cap counts array slots, not kept rows: with 60 entries, 5 of them invalid among
            // the first 50, only 45 rows come back.
            val count = minOf(agents.length(), MAX_AGENTS)
            for (i in 0 until count) {
                // Entries that are not objects read as null and are skipped.
                parse(agents.optJSONObject(i))?.let { out.add(it) }
            }
            // Empty when every row was dropped, unlike the null returned for a missing array.
            return out
        }

        /** A non-empty string field, or null. */
        private fun JSONObject.str(key: String): String? =
            if (has(key) && !isNull(key)) (opt(key) as? String)?.takeIf { it.isNotEmpty() } else null

        /** A numeric field as Long, or null. */
        private fun JSONObject.num(key: String): Long? =
            if (has(key) && !isNull(key)) (opt(key) as? Number)?.toLong() else null
    }
}
