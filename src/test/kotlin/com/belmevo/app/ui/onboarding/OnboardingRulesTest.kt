/*
 * Checks the onboarding decision functions without any UI. One group covers what a pick made
 * before sign-in leads to, which route follows sign-in for a stored mode string, and which agents
 * get the Mac guide. The other covers which post-login step follows from four flags: a pending
 * action, known devices, entitlement and whether a plan may be offered.
 */
package com.belmevo.app.ui.onboarding

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Where the agent picked before sign-in leads afterwards, and which post-login step comes first. */
class OnboardingRulesTest {
    @Test
    fun thePickedAgentIsCarriedThroughSignInToItsRoute() {
        // When the user is not signed in, the pick is carried inside a Login effect so it survives
        // sign-in.
        assertEquals(OnboardingSelectionEffect.Login(OnboardingGuideAgent.HERMES),
            OnboardingGuidePolicy.selectionEffect(OnboardingGuideAgent.HERMES, loggedIn = false))
        assertEquals(OnboardingPostLoginRoute.OPEN_OPENCLAW_GUIDE, OnboardingGuidePolicy.postLoginRoute("myopenclaw"))
        assertEquals(OnboardingPostLoginRoute.ACTIVATE_CLAUDE_CODE, OnboardingGuidePolicy.postLoginRoute("claudecode"))
        // An unrecognised mode string falls back to the existing-account path.
        assertEquals(OnboardingPostLoginRoute.EXISTING_ACCOUNT_PATH, OnboardingGuidePolicy.postLoginRoute("unknown"))
        // QUANEMEX_AI gets the Mac guide and OPEN_CLAW does not.
        assertTrue(OnboardingGuidePolicy.showsMacGuide(OnboardingGuideAgent.QUANEMEX_AI))
        assertFalse(OnboardingGuidePolicy.showsMacGuide(OnboardingGuideAgent.OPEN_CLAW))
    }

    @Test
    fun postLoginStepFollowsDevicesEntitlementAndWhetherAPlanMayBeOffered() {
        // All flags default to false, so each case names only the flags it sets.
        fun route(pending: Boolean = false, devices: Boolean = false, entitled: Boolean = false, offer: Boolean = false) =
            OnboardingPostLoginPolicy.routeAfterUserStateLoaded(pending, devices, entitled, offer)
        // A pending action goes straight HOME, and selectCloud stays false even when entitled.
        assertEquals(OnboardingPostLoginDecision(OnboardingPostLoginStep.HOME), route(pending = true, entitled = true))
        // Entitled with devices goes HOME with selectCloud set.
        assertEquals(OnboardingPostLoginDecision(OnboardingPostLoginStep.HOME, selectCloud = true), route(devices = true, entitled = true))
        // Entitled without devices asks for NOTIFICATIONS first, again with selectCloud set.
        assertEquals(OnboardingPostLoginDecision(OnboardingPostLoginStep.NOTIFICATIONS, selectCloud = true), route(entitled = true))
        // Not entitled but allowed an offer leads to CHOOSE_PLAN.
        assertEquals(OnboardingPostLoginDecision(OnboardingPostLoginStep.CHOOSE_PLAN), route(offer = true))
        // With every flag false the route is HOME.
        assertEquals(OnboardingPostLoginDecision(OnboardingPostLoginStep.HOME), route())
        // Without entitlement, the entry into QuanemexAI opens the plan.
        assertEquals(QuanemexAIEntry.OPEN_PLAN, OnboardingPostLoginPolicy.quanemexAIEntry(isEntitled = false))
    }
}
