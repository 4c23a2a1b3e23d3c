/*
 * Sets the stored connection mode to the fixed value "cloud".
 */
package com.belmevo.app.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun setConnectionModeCloud(prefs: MutablePreferences) {
    prefs[PreferencesManager.CONNECTION_MODE] = "cloud"
}
