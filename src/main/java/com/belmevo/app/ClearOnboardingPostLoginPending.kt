/*
 * Suspends while it stores false for the activity's post-login onboarding pending flag.
 */
package com.belmevo.app

internal class ClearOnboardingPostLoginPending(
    private val activity: MainActivity,
) {
    suspend operator fun invoke() {
        activity.prefs.setOnboardingPostLoginPending(false)
    }
}
