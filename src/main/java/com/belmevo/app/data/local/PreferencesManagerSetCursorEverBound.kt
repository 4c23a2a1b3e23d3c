/*
 * Writes the bound flag under CURSOR_EVER_BOUND; false is stored rather than removed.
 */
package com.belmevo.app.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal fun setCursorEverBound(preferences: MutablePreferences, bound: Boolean) {
    preferences.set(PreferencesManager.CURSOR_EVER_BOUND, bound)
}
