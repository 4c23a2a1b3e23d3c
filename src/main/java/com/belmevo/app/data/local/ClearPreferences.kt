/*
 * Wipes every stored preference except a fixed set that must survive a reset. Kept values are read
 * first, the store is cleared, and then they are written back. The kept set is onboarding, both
 * device-id keys, the voice guide flags, all per-uid E2E policy values and revisions, and
 * app-rating state.
 */
package com.belmevo.app.data.local

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey

internal suspend fun clearPreferences(prefs: MutablePreferences) {
    val onboardingDone = prefs[PreferencesManager.ONBOARDING_DONE]
    val deviceId = prefs[PreferencesManager.DEVICE_ID]
    val deviceIdNoBackup = prefs[PreferencesManager.DEVICE_ID_NO_BACKUP]
    val liveVoiceDone = prefs[PreferencesManager.LIVE_VOICE_GUIDE_DONE]
    val liveVoiceIntroduced = prefs[PreferencesManager.LIVE_VOICE_GUIDE_INTRODUCED]
    // Only Boolean values under this prefix are kept, and any other type stored there is dropped.
    val remoteE2EPrefs = prefs.asMap()
        .filterKeys { key -> key.name.startsWith("e2e_pref_") }
        .mapNotNull { (key, value) -> (value as? Boolean)?.let { key.name to it } }
    val remoteE2ERevisions = prefs.asMap()
        .filterKeys { key -> key.name.startsWith("e2e_policy_revision_") }
        .mapNotNull { (key, value) -> (value as? Int)?.let { key.name to it } }
    // Rating entries are captured whatever their type, but only String and Long values are
    // restored below.
    val appRatingState = prefs.asMap()
        .filterKeys { key ->
            key.name.startsWith("quanemex_app_rating_v1.") ||
                key.name.startsWith("quanemex_app_rating_v1_since.")
        }
        .map { (key, value) -> key.name to value }

    // Every value to keep must be read before this call, because it removes every key. For
    // example, e2e_pref_u1=true plus a creds URL leaves only e2e_pref_u1=true.
    prefs.clear()

    // A key that was absent stays absent rather than being written as false.
    onboardingDone?.let { prefs[PreferencesManager.ONBOARDING_DONE] = it }
    if (deviceId != null) prefs[PreferencesManager.DEVICE_ID] = deviceId
    deviceIdNoBackup?.let { prefs[PreferencesManager.DEVICE_ID_NO_BACKUP] = it }
    liveVoiceDone?.let { prefs[PreferencesManager.LIVE_VOICE_GUIDE_DONE] = it }
    liveVoiceIntroduced?.let { prefs[PreferencesManager.LIVE_VOICE_GUIDE_INTRODUCED] = it }
    remoteE2EPrefs.forEach { (name, value) -> prefs[booleanPreferencesKey(name)] = value }
    remoteE2ERevisions.forEach { (name, value) -> prefs[intPreferencesKey(name)] = value }
    appRatingState.forEach { (name, value) ->
        when (value) {
            is String -> prefs[stringPreferencesKey(name)] = value
            is Long -> prefs[longPreferencesKey(name)] = value
        }
    }
}
