package com.belmevo.app.ui.session

object SessionListRefreshPolicy {
    const val MIN_SYNCING_MS = 700L
    const val RESULT_HOLD_MS = 1_000L

    /**
     * Never negative: elapsed 250 gives 450, and anything at or past 700 gives 0.
     */
    fun remainingSyncingMs(elapsedMs: Long): Long =
        if (elapsedMs >= MIN_SYNCING_MS) 0L else MIN_SYNCING_MS - elapsedMs

    /**
     * The authoritative post-dispatch list load owns completion. The cancellation
     * and fallback flags do not affect the result, so a fallback list is never
     * treated as a successful refresh.
     */
    fun forcedRefreshSucceeded(
        postSucceeded: Boolean,
        postCancelled: Boolean,
        fallbackListAvailable: Boolean,
        liveFallback: Boolean = false,
    ): Boolean = postSucceeded
}
