/*
 * Suspending effect that records the end of onboarding: it saves the chosen agent, flags
 * post-login work as pending, then marks onboarding done.
 */
package com.belmevo.app

import com.belmevo.app.ui.onboarding.OnboardingGuideAgent
import kotlinx.coroutines.CoroutineScope

internal class OnboardingAgentSaveEffect(
    private val activity: MainActivity,
    private val agent: OnboardingGuideAgent?,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // A null agent stores null through the safe call.
        activity.prefs.setOnboardingPendingAgent(agent?.raw)
        activity.prefs.setOnboardingPostLoginPending(true)
        activity.prefs.setOnboardingDone(true)
    }
}
