/*
 * After a delay or yield, waits for any running read, recovers a pending history key, then
 * reconciles if the session is unchanged.
 */
package com.belmevo.app.ui.codex

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.yield

internal suspend fun CodexSessionViewModel.historyRetry(
    wait: Long,
    target: String,
) {
    if (wait > 0) delay(wait) else yield()
    reconcileRead?.join()
    recoverHistoryKeyIfPending(target)
    currentCoroutineContext().ensureActive()
    // Clears the slot only if it still holds this job, so a newer retry is kept.
    if (reconcileRetry === currentCoroutineContext()[Job]) reconcileRetry = null
    if (sessionId != target) return
    runCatching { reconcile() }
}
