/*
 * Pairs the next onboarding step with whether cloud should be preselected.
 */
package com.belmevo.app.ui.onboarding

data class OnboardingPostLoginDecision(
    val step: OnboardingPostLoginStep,
    val selectCloud: Boolean = false,
)
