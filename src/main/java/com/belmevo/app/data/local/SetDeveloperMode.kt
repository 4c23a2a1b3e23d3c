/*
 * Writes the DEVELOPER_MODE flag; false is stored as a value, not removed.
 */
package com.belmevo.app.data.local

import androidx.datastore.preferences.core.MutablePreferences
import com.belmevo.app.data.local.PreferencesManager.Companion.DEVELOPER_MODE

internal fun MutablePreferences.setDeveloperMode(enabled: Boolean) { set(DEVELOPER_MODE, enabled) }
