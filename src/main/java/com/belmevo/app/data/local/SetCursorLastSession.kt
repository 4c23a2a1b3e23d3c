/*
 * Stores the last-session key under CURSOR_LAST_SESSION; only null removes the entry, so blank
 * strings are still saved.
 */
package com.belmevo.app.data.local

import androidx.datastore.preferences.core.MutablePreferences
import com.belmevo.app.data.local.PreferencesManager.Companion.CURSOR_LAST_SESSION

internal fun MutablePreferences.setCursorLastSession(key: String?) {
    if (key == null) remove(CURSOR_LAST_SESSION) else set(CURSOR_LAST_SESSION, key)
}
