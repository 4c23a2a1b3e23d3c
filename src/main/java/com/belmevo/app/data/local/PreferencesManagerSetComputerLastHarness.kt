/*
 * Stores the last harness value; null or blank input, such as whitespace only, removes the entry
 * instead.
 */
package com.belmevo.app.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal fun setComputerLastHarness(preferences: MutablePreferences, value: String?) {
    if (value.isNullOrBlank()) {
        preferences.remove(PreferencesManager.COMPUTER_LAST_HARNESS)
    } else {
        preferences.set(PreferencesManager.COMPUTER_LAST_HARNESS, value)
    }
}
