/*
 * Writes the synced flag under COMPUTER_EVER_SYNCED; false is stored too, never removed.
 */
package com.belmevo.app.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal fun setComputerEverSynced(preferences: MutablePreferences, synced: Boolean) {
    preferences.set(PreferencesManager.COMPUTER_EVER_SYNCED, synced)
}
