/*
 * Waits fifteen seconds, then finishes the given session-list refresh request with false.
 */
package com.belmevo.app.websocket

import kotlinx.coroutines.delay

internal suspend fun UnifiedWSManager.awaitAndFinishSessionListRefresh(requestId: String) {
    delay(15000)
    finishSessionListRefresh(requestId, false)
}
