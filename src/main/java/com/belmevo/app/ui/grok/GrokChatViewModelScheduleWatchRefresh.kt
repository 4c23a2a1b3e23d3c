package com.belmevo.app.ui.grok

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

/**
 * `while`, not `if`: a flag set while a refresh is in flight is drained on the next
 * pass, so the consumer keeps going for as long as refreshes keep being queued and
 * exits once nothing is queued when it checks.
 */
internal suspend fun GrokChatViewModel.runWatchRefresh(scope: CoroutineScope, watch: Int) {
    while (scope.isActive) {
        // Once a newer watch generation exists, this loop stops refreshing.
        if (watch != watchGeneration) return
        if (!watchRefreshQueued) return
        // Cleared before the work, so a request made during this pass loops again.
        watchRefreshQueued = false
        // Read and reset together so each history request is consumed exactly once.
        val needsHistory = watchRefreshNeedsHistory
        watchRefreshNeedsHistory = false
        if (needsHistory && (
            heldCatchUpEvents.needsCanonicalRead && !historyInFlight && !recoveryPaused ||
            GrokWatchPolicy.shouldFetchHistoryOnWatchOk(historyVerified, historyInFlight, recoveryAllowed, recoveryPaused)
        )) {
			_open.value?.key?.takeUnless { GrokNewSessionPolicy.isDraft(it) }
				?.let { loadHistory(it, GrokHistoryPinReason.BACKGROUND_RECONCILE) }
            // Re-check after the await: a stale watch must not go on to another refresh below.
            if (!scope.isActive || watch != watchGeneration) return
            // Stamped only after a history load that this watch outlived.
            lastCatchUpMs = System.currentTimeMillis()
        }
		refreshNow()
    }
}
