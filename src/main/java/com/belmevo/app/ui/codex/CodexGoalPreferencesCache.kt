/*
 * Keeps goal state JSON per account and session in a preferences file opened once, lazily, through
 * CodexSecurePreferences; if opening throws, reads return null and writes do nothing. Each value
 * wraps the state with its observation time, an unchanged state is not rewritten, and adding a new
 * key to a full file evicts the oldest-observed entries.
 */
package com.belmevo.app.ui.codex

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONObject

/** Goal cache in secure preferences; unavailable storage reads as a miss. */
class CodexGoalPreferencesCache(private val context: Context) : CodexGoalCache {
    private val prefs: SharedPreferences? by lazy {
        runCatching { CodexSecurePreferences.open(context, FILE) }.getOrNull()
    }

    private fun key(account: String, sessionId: String): String = "$account|$sessionId"

    override fun read(account: String, sessionId: String): Pair<String, Long>? = runCatching {
        val item = prefs?.getString(key(account, sessionId), null) ?: return null
        // A value without observedAtMs reads as time 0; one without state throws, and runCatching
        // returns null.
        JSONObject(item).let { it.getString("state") to it.optLong("observedAtMs", 0L) }
    }.getOrNull()

    override fun write(account: String, sessionId: String, json: String, observedAtMs: Long) {
        val prefs = prefs ?: return
        runCatching {
            val key = key(account, sessionId)
            val previous = prefs.getString(key, null)
            if (previous?.let { runCatching { JSONObject(it).getString("state") }.getOrNull() } == json) return
            val edit = prefs.edit()
            edit.putString(key, JSONObject().put("state", json).put("observedAtMs", observedAtMs).toString())
            if (previous == null) {
                // prefs.all excludes the pending put, so at 200 entries 200 - 200 + 1 = 1 oldest
                // is removed; unparsable values sort as 0.
                val all = prefs.all
                // Evict the oldest entries so the new one fits within the limit.
                if (all.size >= MAX_ENTRIES) all.entries.sortedBy { runCatching { JSONObject(it.value as String).optLong("observedAtMs", 0L) }.getOrDefault(0L) }
                    .take(all.size - MAX_ENTRIES + 1).forEach { edit.remove(it.key) }
            }
            edit.apply()
        }
    }

    companion object {
        private const val FILE = "codex_goal_cache_secure"
        private const val MAX_ENTRIES = 200

        fun clear(context: Context) {
            CodexSecurePreferences.wipe(context, FILE)
        }
    }
}
