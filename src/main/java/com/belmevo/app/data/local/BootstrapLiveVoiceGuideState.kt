/*
 * Works out the live voice guide's introduced and done flags from the stored onboarding and guide
 * state, then writes both back.
 */
package com.belmevo.app.data.local

import androidx.datastore.preferences.core.MutablePreferences

import com.belmevo.app.ui.chat.LiveVoiceGuidePolicy

internal suspend fun bootstrapLiveVoiceGuideState(prefs: MutablePreferences) {
    // A missing onboarding or done key counts as false. For introduced, only whether the key
    // exists matters, not its value.
    val bootstrap = LiveVoiceGuidePolicy.bootstrap(
        prefs[PreferencesManager.ONBOARDING_DONE] == true,
        prefs[PreferencesManager.LIVE_VOICE_GUIDE_INTRODUCED] != null,
        prefs[PreferencesManager.LIVE_VOICE_GUIDE_DONE] == true,
    )
    // Both keys are always written here, so each exists after this edit even if it was absent
    // before.
    prefs[PreferencesManager.LIVE_VOICE_GUIDE_INTRODUCED] = bootstrap.introduced
    prefs[PreferencesManager.LIVE_VOICE_GUIDE_DONE] = bootstrap.done
}
