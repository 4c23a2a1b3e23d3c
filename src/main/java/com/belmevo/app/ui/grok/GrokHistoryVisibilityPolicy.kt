package com.belmevo.app.ui.grok

/**
 * Pure polling-state transitions for history visibility changes: pausing
 * clears all evidence flags, resuming grants them.
 */
object GrokHistoryVisibilityPolicy {
    /**
     * [state] is ignored. Both functions return the same fixed state whatever they are given.
     */
    fun pause(state: GrokHistoryPollingState): GrokHistoryPollingState =
        GrokHistoryPollingState(true, false, false, false)

    fun resume(state: GrokHistoryPollingState): GrokHistoryPollingState =
        GrokHistoryPollingState(false, true, true, true)
}
