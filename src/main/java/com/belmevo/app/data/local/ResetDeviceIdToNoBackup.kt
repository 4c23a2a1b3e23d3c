/*
 * Drops the stored device id and sets the no-backup marker to true in the same edit.
 */
package com.belmevo.app.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun resetDeviceIdToNoBackup(prefs: MutablePreferences) {
    prefs.remove(PreferencesManager.DEVICE_ID)
    prefs[PreferencesManager.DEVICE_ID_NO_BACKUP] = true
}
