/*
 * Stores the target id under a key built per account; for account "a" that key is
 * "quanemex.computer.target.a".
 */
package com.belmevo.app.data.local

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.stringPreferencesKey

internal fun setComputerTarget(
    preferences: MutablePreferences,
    account: String,
    id: String,
) {
    preferences.set(stringPreferencesKey("quanemex.computer.target.$account"), id)
}
