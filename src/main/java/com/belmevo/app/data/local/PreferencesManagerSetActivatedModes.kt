/*
 * Stores the activated modes as one comma-joined string, so {"a","b"} becomes "a,b"; an empty set
 * removes the entry.
 */
package com.belmevo.app.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal fun setActivatedModes(preferences: MutablePreferences, modes: Set<String>) {
    if (modes.isEmpty()) preferences.remove(PreferencesManager.ACTIVATED_MODES)
    else preferences.set(PreferencesManager.ACTIVATED_MODES, modes.joinToString(","))
}
