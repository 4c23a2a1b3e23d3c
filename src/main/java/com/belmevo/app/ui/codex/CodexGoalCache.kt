package com.belmevo.app.ui.codex

/** Returns a cached `{state, observedAtMs}` pair, or null when none is available. */
interface CodexGoalCache {
    /**
     * The first value is the json given to write; the second is its observedAtMs.
     */
    fun read(account: String, sessionId: String): Pair<String, Long>?
    fun write(account: String, sessionId: String, json: String, observedAtMs: Long)
}
