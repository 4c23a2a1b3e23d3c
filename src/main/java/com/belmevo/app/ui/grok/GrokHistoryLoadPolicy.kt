/*
 * Turns a history load's loading and failure flags and its turn count into a transcript phase;
 * pill readiness depends on the bridge alone.
 */
package com.belmevo.app.ui.grok

object GrokHistoryLoadPolicy {
    /**
     * Loading is checked first, so turnCount 0 with failed and loading both true gives LOADING,
     * not FAILED or EMPTY.
     */
    fun phase(turnCount: Int?, failed: Boolean, loading: Boolean): GrokTranscriptPhase = when {
        loading -> GrokTranscriptPhase.LOADING
        failed -> GrokTranscriptPhase.FAILED
        turnCount == null -> GrokTranscriptPhase.IDLE
        turnCount == 0 -> GrokTranscriptPhase.EMPTY
        else -> GrokTranscriptPhase.READY
    }

    // A history failure does not affect pill readiness.
    fun pillReady(bridgeReady: Boolean, historyFailed: Boolean): Boolean = bridgeReady
}
