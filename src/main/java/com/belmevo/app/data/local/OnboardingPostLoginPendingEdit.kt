/*
 * Stores the post-login onboarding flag only as true; false removes the key, so readers find it
 * absent rather than false.
 */
package com.belmevo.app.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.applyOnboardingPostLoginPending(pending: Boolean) {
    if (pending) {
        set(PreferencesManager.ONBOARDING_POST_LOGIN_PENDING, true)
    } else {
        remove(PreferencesManager.ONBOARDING_POST_LOGIN_PENDING)
    }
}
