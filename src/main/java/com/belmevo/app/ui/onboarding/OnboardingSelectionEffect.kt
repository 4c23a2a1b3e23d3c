/*
 * Selection outcomes: go to a post-login route, or log in with an optional pending agent.
 */
package com.belmevo.app.ui.onboarding

sealed class OnboardingSelectionEffect {
    data class Go(val route: OnboardingPostLoginRoute) : OnboardingSelectionEffect()

    data class Login(val pending: OnboardingGuideAgent?) : OnboardingSelectionEffect()
}
