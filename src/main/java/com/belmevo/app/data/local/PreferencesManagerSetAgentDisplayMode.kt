/*
 * Stores the agent display mode in the given preferences, or removes its key when the mode is
 * null.
 */
package com.belmevo.app.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal fun setAgentDisplayMode(preferences: MutablePreferences, mode: String?) {
    if (mode == null) {
        preferences.remove(PreferencesManager.AGENT_DISPLAY_MODE)
    } else {
        preferences.set(PreferencesManager.AGENT_DISPLAY_MODE, mode)
    }
}
