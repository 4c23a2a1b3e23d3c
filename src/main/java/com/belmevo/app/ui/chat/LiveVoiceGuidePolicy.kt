package com.belmevo.app.ui.chat

/**
 * Decides whether the one-time live voice guide is shown.
 */
internal object LiveVoiceGuidePolicy {
    data class Bootstrap(val done: Boolean, val introduced: Boolean)

    /**
     * Chooses the initial [Bootstrap] state. Users who finished onboarding before the guide was
     * introduced are marked done; everyone else sees it once.
     */
    fun bootstrap(
        onboardingAlreadyDone: Boolean,
        alreadyIntroduced: Boolean,
        alreadyDone: Boolean
    ): Bootstrap {
        /**
         * Once introduced, the stored done flag decides, so a shown guide stays done.
         */
        if (alreadyIntroduced) {
            return Bootstrap(done = alreadyDone, introduced = true)
        }
        /**
         * Users with onboarding already done are never shown the guide.
         */
        if (onboardingAlreadyDone) {
            return Bootstrap(done = true, introduced = true)
        }
        return Bootstrap(done = false, introduced = true)
    }

    /** Whether the overlay should stay hidden; not yet introduced counts as done. */
    fun isDone(introduced: Boolean?, done: Boolean?): Boolean {
        // A null or false introduced keeps the overlay hidden.
        if (introduced != true) return true
        return done == true
    }

    fun shouldShow(done: Boolean, composerVisible: Boolean, micVisible: Boolean): Boolean =
        !done && composerVisible && micVisible
}
