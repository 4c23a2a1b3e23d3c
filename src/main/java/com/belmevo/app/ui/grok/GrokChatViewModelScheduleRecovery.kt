package com.belmevo.app.ui.grok

/**
 * Pause-aware recovery: a pause or a newer request scope that arrives during the sleep
 * must still stop the reload, so both are checked after it.
 */
internal suspend fun GrokChatViewModel.scheduleRecovery(delaySec: Double, scope: GrokHistoryRequestScope) {
    // Seconds become whole milliseconds, truncated: 1.5 gives 1500 ms, 0.0004 gives 0.
    kotlinx.coroutines.delay((delaySec * 1000.0).toLong())
    if (recoveryPaused) return
    if (!GrokHistoryRecoveryPolicy.acceptsResponse(requestScope, scope)) return
	// A missing open session or a draft key skips the reload.
	_open.value?.key?.takeUnless { GrokNewSessionPolicy.isDraft(it) }
		?.let { loadHistory(it, GrokHistoryPinReason.BACKGROUND_RECONCILE) }
}
