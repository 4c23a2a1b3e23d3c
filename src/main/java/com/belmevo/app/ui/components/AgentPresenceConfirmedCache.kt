package com.belmevo.app.ui.components

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONObject

// Remember the last CONFIRMED bridge verdicts across app launches so the agent strip
// opens on last-known truth instead of flashing every engine red at a cold start,
// pinned to a scope so a different scope cannot inherit stale values.
// Pure JSON-on-prefs; the unparsable case is "no memory", never a value.
internal class AgentPresenceConfirmedCache(
    private val prefs: SharedPreferences,
) {
    fun load(scope: String): Map<String, Boolean> {
        // Scope switch invalidates without deleting the pref until the next save
        // overwrites it.
        if (prefs.getString(KEY_SCOPE, null) != scope) return emptyMap()
        val json = prefs.getString(KEY_BRIDGES, null) ?: return emptyMap()
        // Any parse failure, even a single non-boolean value, drops the whole map rather than
        // returning the entries already read.
        return runCatching {
            val obj = JSONObject(json)
            val out = mutableMapOf<String, Boolean>()
            obj.keys().forEach { out[it] = obj.getBoolean(it) }
            out
        }.getOrDefault(emptyMap())
    }

    /**
     * Scope and bridges go in one edit so they are committed together; apply writes to disk in the
     * background.
     */
    fun save(bridges: Map<String, Boolean>, scope: String) {
        prefs.edit()
            .putString(KEY_SCOPE, scope)
            .putString(KEY_BRIDGES, JSONObject(bridges as Map<*, *>).toString())
            .apply()
    }

    companion object {
        private const val KEY_SCOPE = "last_confirmed_scope"
        private const val KEY_BRIDGES = "last_confirmed_bridges"

        fun of(context: Context): AgentPresenceConfirmedCache =
            AgentPresenceConfirmedCache(
                context.getSharedPreferences("quanemex_agent_presence", Context.MODE_PRIVATE),
            )

        /** Removes the remembered scope and bridge verdicts. */
        fun wipe(context: Context) {
            // of opens a new wrapper over the same named prefs file, so this clears what every
            // cache built by of reads.
            of(context).prefs.edit()
                .remove(KEY_SCOPE).remove(KEY_BRIDGES).apply()
        }
    }
}
