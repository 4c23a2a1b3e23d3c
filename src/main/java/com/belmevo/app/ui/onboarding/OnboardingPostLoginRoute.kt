/*
 * Named destinations or actions available to post-login onboarding routing.
 */
package com.belmevo.app.ui.onboarding

enum class OnboardingPostLoginRoute {
    ACTIVATE_CLAUDE_CODE,
    ACTIVATE_CODEX,
    ACTIVATE_GROK,
    ACTIVATE_CURSOR,
    OPEN_OPENCLAW_GUIDE,
    OPEN_HERMES_SETUP,
    OPEN_QUANEMEX_PLAN,
    EXISTING_ACCOUNT_PATH,
}
