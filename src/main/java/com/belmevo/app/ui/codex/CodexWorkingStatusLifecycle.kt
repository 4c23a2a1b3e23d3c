package com.belmevo.app.ui.codex

/**
 * Decides when the working status is shown and when it is hidden.
 */
object CodexWorkingStatusLifecycle {
    fun shouldShow(activityActive: Boolean, shouldShowWorkingRow: Boolean): Boolean =
        activityActive || shouldShowWorkingRow

    /**
     * A stopped session hides even while activity is live, so show and hide can both be true.
     */
    fun shouldHide(
        activityActive: Boolean,
        shouldShowWorkingRow: Boolean,
        sessionStopped: Boolean,
    ): Boolean = sessionStopped || (!activityActive && !shouldShowWorkingRow)
}
