/*
 * Decides onboarding navigation: which agents show the Mac guide page, and where picking an agent
 * leads, either straight to a post-login route when logged in or to login carrying the agent. The
 * String overload resolves a stored raw agent value, and an unknown value is treated like no
 * pending agent.
 */
package com.belmevo.app.ui.onboarding

object OnboardingGuidePolicy {
    const val PAGE_COUNT = 5
    const val MAC_GUIDE_PAGE = 4
    const val PENDING_AGENT_KEY = "quanemex_onboarding_pending_agent"
    val agents = OnboardingGuideAgent.entries

    /**
     * Every agent except OPEN_CLAW and HERMES shows the Mac guide, and that includes QUANEMEX_AI.
     */
    fun showsMacGuide(agent: OnboardingGuideAgent): Boolean =
        agent != OnboardingGuideAgent.OPEN_CLAW && agent != OnboardingGuideAgent.HERMES

    fun selectionEffect(agent: OnboardingGuideAgent?, loggedIn: Boolean): OnboardingSelectionEffect =
        if (loggedIn) OnboardingSelectionEffect.Go(postLoginRoute(agent))
        else OnboardingSelectionEffect.Login(agent)

    fun postLoginRoute(pendingRaw: String?): OnboardingPostLoginRoute = postLoginRoute(OnboardingGuideAgent.fromRaw(pendingRaw))

    /**
     * This when is exhaustive, so a new agent entry will not compile until it gets a route; null
     * means no pending agent and takes the existing-account path.
     */
    fun postLoginRoute(pending: OnboardingGuideAgent?): OnboardingPostLoginRoute = when (pending) {
        null -> OnboardingPostLoginRoute.EXISTING_ACCOUNT_PATH
        OnboardingGuideAgent.CLAUDE_CODE -> OnboardingPostLoginRoute.ACTIVATE_CLAUDE_CODE
        OnboardingGuideAgent.CODEX -> OnboardingPostLoginRoute.ACTIVATE_CODEX
        OnboardingGuideAgent.GROK -> OnboardingPostLoginRoute.ACTIVATE_GROK
        OnboardingGuideAgent.CURSOR -> OnboardingPostLoginRoute.ACTIVATE_CURSOR
        OnboardingGuideAgent.OPEN_CLAW -> OnboardingPostLoginRoute.OPEN_OPENCLAW_GUIDE
        OnboardingGuideAgent.HERMES -> OnboardingPostLoginRoute.OPEN_HERMES_SETUP
        OnboardingGuideAgent.QUANEMEX_AI -> OnboardingPostLoginRoute.OPEN_QUANEMEX_PLAN
    }
}
