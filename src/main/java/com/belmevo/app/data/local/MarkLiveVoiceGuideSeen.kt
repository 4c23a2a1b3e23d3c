/*
 * Records that the live voice guide has been both introduced and completed.
 */
package com.belmevo.app.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun markLiveVoiceGuideSeen(prefs: MutablePreferences) {
    prefs[PreferencesManager.LIVE_VOICE_GUIDE_INTRODUCED] = true
    prefs[PreferencesManager.LIVE_VOICE_GUIDE_DONE] = true
}
