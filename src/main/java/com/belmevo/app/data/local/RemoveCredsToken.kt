/*
 * Deletes the stored connection token and leaves the other credential fields untouched.
 */
package com.belmevo.app.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun removeCredsToken(prefs: MutablePreferences) {
    prefs.remove(PreferencesManager.CREDS_TOKEN)
}
