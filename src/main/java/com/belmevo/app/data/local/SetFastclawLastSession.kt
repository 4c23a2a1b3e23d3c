/*
 * Stores the last-session key under FASTCLAW_LAST_SESSION, removing it instead for null or blank
 * keys.
 */
package com.belmevo.app.data.local

import androidx.datastore.preferences.core.MutablePreferences
import com.belmevo.app.data.local.PreferencesManager.Companion.FASTCLAW_LAST_SESSION

internal fun MutablePreferences.setFastclawLastSession(key: String?) {
    // The literal "new" also clears the entry, so it is never saved as a key.
    if (key.isNullOrBlank() || key == "new") remove(FASTCLAW_LAST_SESSION)
    else set(FASTCLAW_LAST_SESSION, key)
}
