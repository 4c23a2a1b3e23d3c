/*
 * Reads and writes the permission mode, effort level and model for new Grok sessions in one
 * private preferences file. Setters store values as given, while getters check mode and effort
 * against GrokNewSessionPolicy lists and fall back to its seeds.
 */
package com.belmevo.app.ui.grok

import android.content.Context
import android.content.SharedPreferences

/**
 * Local persistence for the new-session settings. Legacy `acceptEdits` folds to `ask` on read.
 */
class GrokNewSessionPrefs(context: Context) {
    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    companion object {
        private const val PREFS = "quanemex_grok_new_session"
        private const val MODE_KEY = "quanemex_new_session_grok_mode"
        private const val EFFORT_KEY = "quanemex_new_session_grok_effort"
        private const val MODEL_KEY = "quanemex_new_session_grok_model"
    }

    fun mode(): String {
        var raw = prefs.getString(MODE_KEY, GrokNewSessionPolicy.seedMode) ?: GrokNewSessionPolicy.seedMode
        if (raw == "acceptEdits") raw = GrokNewSessionPolicy.MODE_ASK
        // A value outside the known modes, such as "foo", falls back to "always-approve".
        return if (GrokNewSessionPolicy.modes.contains(raw)) raw else GrokNewSessionPolicy.seedMode
    }

    fun setMode(value: String) {
        // Stores any string unchecked; mode() filters it when read back.
        prefs.edit().putString(MODE_KEY, value).apply()
    }

    fun effort(): String {
        val raw = prefs.getString(EFFORT_KEY, GrokNewSessionPolicy.seedEffort) ?: GrokNewSessionPolicy.seedEffort
        // An unknown level, such as "max", falls back to "medium".
        return if (GrokNewSessionPolicy.effortLevels.contains(raw)) raw else GrokNewSessionPolicy.seedEffort
    }

    fun setEffort(value: String) {
        prefs.edit().putString(EFFORT_KEY, value).apply()
    }

    /** Empty or unset model → null; otherwise the trimmed id. */
    fun model(): String? {
        // A whitespace-only stored value trims to empty and yields null.
        val raw = prefs.getString(MODEL_KEY, null)?.trim()
        return if (raw.isNullOrEmpty()) null else raw
    }

    fun setModel(value: String?) {
        val trimmed = value?.trim() ?: ""
        // Null or blank input removes the key, so model() returns null.
        if (trimmed.isEmpty()) {
            prefs.edit().remove(MODEL_KEY).apply()
        } else {
            prefs.edit().putString(MODEL_KEY, trimmed).apply()
        }
    }
}
