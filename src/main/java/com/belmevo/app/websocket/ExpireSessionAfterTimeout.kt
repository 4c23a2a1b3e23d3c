/*
 * Suspends two minutes, then drops the session's timeout job and processing mark, and recomputes
 * the shared AI-processing flag.
 */
package com.belmevo.app.websocket

import android.util.Log
import kotlinx.coroutines.delay

internal suspend fun UnifiedWSManager.expireSessionAfterTimeout(sessionKey: String) {
    delay(120_000)
    Log.w("UnifiedWS", "AI processing timeout — resetting session ${sessionKey.take(12)}")
    sessionTimeoutJobs.remove(sessionKey)
    _processingSessions.value = _processingSessions.value - sessionKey
    // This stays true while any other session is still processing.
    _isAIProcessing.value = _processingSessions.value.isNotEmpty()
}
