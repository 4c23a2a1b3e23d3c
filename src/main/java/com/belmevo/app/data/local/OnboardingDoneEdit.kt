/*
 * Writes the onboarding-done flag into a mutable preferences edit, replacing earlier values.
 */
package com.belmevo.app.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.applyOnboardingDone(done: Boolean) =
    set(PreferencesManager.ONBOARDING_DONE, done)
