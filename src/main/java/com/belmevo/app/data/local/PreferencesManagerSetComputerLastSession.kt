/*
 * Stores the last computer session key; a null or blank key, whitespace included, removes the
 * entry rather than storing it.
 */
package com.belmevo.app.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal fun setComputerLastSession(preferences: MutablePreferences, key: String?) {
    if (key.isNullOrBlank()) {
        preferences.remove(PreferencesManager.COMPUTER_LAST_SESSION)
    } else {
        preferences.set(PreferencesManager.COMPUTER_LAST_SESSION, key)
    }
}
