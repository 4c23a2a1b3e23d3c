/*
 * Decides when live watch fetches or refetches history, throttles catch-ups while a turn is
 * working, and falls back to degraded mode. A paused recovery flag vetoes every history fetch,
 * refetch and catch-up decision.
 */
package com.belmevo.app.ui.grok

/** Live Watch cadence and fallback rules. */
object GrokWatchPolicy {
    /**
     * Non-positive stored values become -1, so 0 gives -1 and 5 gives 5.
     */
    fun liveAfter(stored: Int): Int = if (stored > 0) stored else -1

    fun shouldStartHistoryFetch(
        inFlight: Boolean,
        recoveryPaused: Boolean = false,
    ): Boolean = !inFlight && !recoveryPaused

    fun shouldFetchHistoryOnWatchOk(
        historyVerified: Boolean,
        inFlight: Boolean,
        recoveryAllowed: Boolean = true,
        recoveryPaused: Boolean = false,
    ): Boolean = !historyVerified && !inFlight && recoveryAllowed && !recoveryPaused

    fun shouldCatchUp(
        isWorking: Boolean,
        lastCatchUpMs: Long?,
        nowMs: Long,
        recoveryPaused: Boolean = false,
    ): Boolean {
        if (recoveryPaused) return false
        if (!isWorking) return false
        if (lastCatchUpMs == null) return true
        // With the last catch-up at 10_000 ms, a time of 17_999 gives false and 18_000 gives true.
        return nowMs - lastCatchUpMs >= CATCH_UP_WHILE_WORKING_MS
    }

    fun shouldRefetchHistory(
        historyVerified: Boolean,
        isWorking: Boolean,
        recoveryAllowed: Boolean = true,
        recoveryPaused: Boolean = false,
    ): Boolean {
        if (recoveryPaused) return false
        // While working, history is refetched even if it is already verified or recovery is
        // disallowed.
        return isWorking || (!historyVerified && recoveryAllowed)
    }

    fun shouldDegrade(startedAtMs: Long, watchOkAtMs: Long?, nowMs: Long): Boolean =
        watchOkAtMs == null && nowMs - startedAtMs >= WATCH_OK_TIMEOUT_MS

    const val CATCH_UP_WHILE_WORKING_MS: Long = 8_000L
    const val DEGRADED_POLL_MS: Long = 3_000L
    const val WATCH_OK_TIMEOUT_MS: Long = 6_000L
}
