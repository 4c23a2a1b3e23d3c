package com.belmevo.app.ui.cc

/**
 * Waiting and failing share consecutiveMissesForLoadFailed: after 1 failure an empty, missed fetch
 * keeps confirming; at 2 confirming stops and failure is painted.
 */
object AgentTranscriptOpenPolicy {
    /** Consecutive fetch failures after which an empty transcript is painted as failed. */
    const val consecutiveMissesForLoadFailed = 2

    const val shouldStartLivePipeWithFirstWindow = true

    /** A slice arriving late is applied only if loading was not stopped. */
    fun shouldApplyLateSlice(stopped: Boolean): Boolean = !stopped

    /** True while an empty transcript should keep waiting for the fetch to catch up. */
    fun shouldKeepConfirming(
        paperEmpty: Boolean,
        fetchMissed: Boolean,
        hop2ConfirmedOffline: Boolean,
        consecutiveFailures: Int = 0,
    ): Boolean = paperEmpty && fetchMissed && !hop2ConfirmedOffline &&
        consecutiveFailures < consecutiveMissesForLoadFailed

    /** Failure is painted only for an empty transcript with a confirmed failure or enough consecutive failures. */
    fun shouldPaintLoadFailed(
        paperEmpty: Boolean,
        hop2ConfirmedOffline: Boolean,
        userRefreshFailed: Boolean,
        consecutiveFailures: Int = 0,
    ): Boolean = paperEmpty && (
        hop2ConfirmedOffline ||
            userRefreshFailed ||
            consecutiveFailures >= consecutiveMissesForLoadFailed
    )
}
