/*
 * Maps loaded user state to the next onboarding step and an entry action, holding no state.
 */
package com.belmevo.app.ui.onboarding

object OnboardingPostLoginPolicy {
    /**
     * Twenty seconds in milliseconds.
     */
    const val LOAD_TIMEOUT_MS = 20_000L

    /**
     * The first matching branch wins, so a pending agent overrides every other flag.
     */
    fun routeAfterUserStateLoaded(
        hasPendingAgent: Boolean,
        hasDevices: Boolean,
        isEntitled: Boolean,
        mayOfferSubscription: Boolean,
    ): OnboardingPostLoginDecision = when {
        hasPendingAgent -> OnboardingPostLoginDecision(OnboardingPostLoginStep.HOME)
        hasDevices && isEntitled -> OnboardingPostLoginDecision(OnboardingPostLoginStep.HOME, selectCloud = true)
        isEntitled -> OnboardingPostLoginDecision(OnboardingPostLoginStep.NOTIFICATIONS, selectCloud = true)
        // Reached only when not entitled; any user matching nothing here falls through to HOME
        // without cloud selection.
        mayOfferSubscription -> OnboardingPostLoginDecision(OnboardingPostLoginStep.CHOOSE_PLAN)
        else -> OnboardingPostLoginDecision(OnboardingPostLoginStep.HOME)
    }

    fun quanemexAIEntry(isEntitled: Boolean): QuanemexAIEntry =
        if (isEntitled) QuanemexAIEntry.SELECT_CLOUD else QuanemexAIEntry.OPEN_PLAN
}
