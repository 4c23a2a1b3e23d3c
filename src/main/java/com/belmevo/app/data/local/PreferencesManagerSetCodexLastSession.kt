/*
 * Stores the given key under CODEX_LAST_SESSION; a null key removes the entry instead of storing a
 * value.
 */
package com.belmevo.app.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal fun setCodexLastSession(preferences: MutablePreferences, key: String?) {
    if (key == null) {
        preferences.remove(PreferencesManager.CODEX_LAST_SESSION)
    } else {
        preferences.set(PreferencesManager.CODEX_LAST_SESSION, key)
    }
}
