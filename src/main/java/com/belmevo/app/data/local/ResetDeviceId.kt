/*
 * Removes the stored device ID and sets DEVICE_ID_NO_BACKUP to true, both on the same mutable
 * preferences.
 */
package com.belmevo.app.data.local

import androidx.datastore.preferences.core.MutablePreferences
import com.belmevo.app.data.local.PreferencesManager.Companion.DEVICE_ID
import com.belmevo.app.data.local.PreferencesManager.Companion.DEVICE_ID_NO_BACKUP

internal fun MutablePreferences.resetDeviceId() {
    remove(DEVICE_ID)
    set(DEVICE_ID_NO_BACKUP, true)
}
