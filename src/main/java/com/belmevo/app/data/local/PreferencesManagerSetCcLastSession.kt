/*
 * Stores the given key under CC_LAST_SESSION, or removes that entry when the key is null.
 */
package com.belmevo.app.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal fun setCcLastSession(preferences: MutablePreferences, key: String?) {
    if (key == null) {
        preferences.remove(PreferencesManager.CC_LAST_SESSION)
    } else {
        preferences.set(PreferencesManager.CC_LAST_SESSION, key)
    }
}
