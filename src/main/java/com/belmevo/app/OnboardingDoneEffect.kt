/*
 * Suspending effect that only marks onboarding done in activity.prefs; the scope argument goes
 * unused.
 */
package com.belmevo.app

import kotlinx.coroutines.CoroutineScope

internal class OnboardingDoneEffect(
    private val activity: MainActivity,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        activity.prefs.setOnboardingDone(true)
    }
}
