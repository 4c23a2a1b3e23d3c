/*
 * Stores the connection mode string as given; this function never removes the entry.
 */
package com.belmevo.app.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal fun setConnectionMode(preferences: MutablePreferences, mode: String) {
    preferences.set(PreferencesManager.CONNECTION_MODE, mode)
}
