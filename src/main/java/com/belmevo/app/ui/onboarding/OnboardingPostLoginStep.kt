/*
 * Screens the post-login policy can send a user to next.
 */
package com.belmevo.app.ui.onboarding

enum class OnboardingPostLoginStep {
    HOME,
    NOTIFICATIONS,
    CHOOSE_PLAN,
}
