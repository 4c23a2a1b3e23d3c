package com.belmevo.app.ui.chat

import kotlin.math.min

/** Recovery decisions for cloud history reads. */
object CloudHistoryRecoveryPolicy {
    data class FailureOutcome(
        val dropBatch: Boolean,
        val keepHold: Boolean,
    )

    val relayModes: Set<String> = setOf("myopenclaw", "myhermes")

    /**
     * Doubles from 2 s: attempt 0 gives 2000 and attempt 4 gives 32000. Attempt 5 or more would
     * give 64000, so it is capped at 60000.
     */
    fun retryDelayMs(attempt: Int): Long = min(60_000L, 2_000L shl attempt.coerceIn(0, 5))

    fun isCursorUnavailable(error: Throwable): Boolean =
        error.message?.let { it.startsWith("HTTP 409") && it.contains("history_cursor_unavailable") } == true

    fun afterFailure(batchStarted: Boolean, batchComplete: Boolean, invalidPage: Boolean): FailureOutcome =
        FailureOutcome(dropBatch = invalidPage, keepHold = !invalidPage && batchStarted && !batchComplete)

    fun firstPaper(
        paperEmpty: Boolean,
        authoritativeEnd: Boolean,
        failure: CloudHistoryReadFailure?,
        relay: Boolean = false,
        upstream: CloudUpstreamSync? = null,
        retrying: Boolean = false,
    ): CloudFirstPaperState = when {
        !paperEmpty -> CloudFirstPaperState.None
        // Retrying is checked before failure, so a retry shows Loading even while a failure is
        // set.
        retrying -> CloudFirstPaperState.Loading
        failure != null -> CloudFirstPaperState.Failed(failure)
        !authoritativeEnd -> CloudFirstPaperState.Loading
        relay && upstream != CloudUpstreamSync.Synced -> when (upstream) {
            is CloudUpstreamSync.Failed -> CloudFirstPaperState.Failed(upstream.reason)
            else -> CloudFirstPaperState.Loading
        }
        else -> CloudFirstPaperState.None
    }

    fun showsFailureBadge(manualRefresh: Boolean): Boolean = manualRefresh

    /** A catch-up that ended abnormally while it still owned its scope, with no retry pending, is retried. */
    fun completionShouldScheduleRetry(succeeded: Boolean, catchUpOwned: Boolean, retryOwned: Boolean): Boolean =
        !succeeded && catchUpOwned && !retryOwned

    /** A scheduled retry runs only for its own, still current scope, on a settled transport, and not beside a running catch-up. */
    fun shouldRunScheduledRetry(
        retryOwned: Boolean,
        scopeCurrent: Boolean,
        transportSettled: Boolean,
        retryActive: Boolean,
        catchUpActive: Boolean,
    ): Boolean = retryOwned && scopeCurrent && transportSettled && retryActive && !catchUpActive

    /** When the upstream needed a sync and one was requested, the catch-up waits for its reply. */
    fun upstreamRequestReady(needsSync: Boolean, requested: Boolean): Boolean = needsSync && requested
}
