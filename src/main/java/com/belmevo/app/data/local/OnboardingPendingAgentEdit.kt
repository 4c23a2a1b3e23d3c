/*
 * Stores the pending onboarding agent in a preferences edit; null, empty or whitespace-only input
 * removes the key instead.
 */
package com.belmevo.app.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.applyOnboardingPendingAgent(raw: String?) {
    if (raw.isNullOrBlank()) {
        remove(PreferencesManager.ONBOARDING_PENDING_AGENT)
        return
    }
    set(PreferencesManager.ONBOARDING_PENDING_AGENT, raw)
}
