/*
 * Stores the last-session key under GROK_LAST_SESSION; only null removes it, so blank strings are
 * still saved.
 */
package com.belmevo.app.data.local

import androidx.datastore.preferences.core.MutablePreferences
import com.belmevo.app.data.local.PreferencesManager.Companion.GROK_LAST_SESSION

internal fun MutablePreferences.setGrokLastSession(key: String?) {
    if (key == null) remove(GROK_LAST_SESSION) else set(GROK_LAST_SESSION, key)
}
