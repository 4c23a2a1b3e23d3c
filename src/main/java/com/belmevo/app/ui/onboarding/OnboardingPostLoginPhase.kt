/*
 * Stages of the post-login onboarding flow, from loading through completion.
 */
package com.belmevo.app.ui.onboarding

enum class OnboardingPostLoginPhase {
    LOADING,
    CHOOSE_PLAN,
    MY_OPENCLAW,
    NOTIFICATIONS,
    DONE,
}
