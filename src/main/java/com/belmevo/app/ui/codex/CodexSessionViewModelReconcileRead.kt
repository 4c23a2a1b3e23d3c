package com.belmevo.app.ui.codex

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.withLock
import java.util.concurrent.CancellationException

/**
 * Reads and commits history under the reconcile lock, window after window, until
 * the catch-up needs no more and no full read was requested in the meantime, then
 * publishes the result.
 *
 * Returns true once the history was published. A read that is not confirmed or a
 * missing source yields false; other failures are classified, scheduled for a
 * retry and rethrown.
 */
internal suspend fun CodexSessionViewModel.reconcileRead(
    forceFull: Boolean,
    target: String,
    account: String
): Boolean {
    var full = forceFull
    // Taken before any read so the catch block can tell whether an interrupt happened while this
    // read ran.
    val generation = historyInterruptEpoch
    var published = false
    try {
        do {
            // Cleared before the locked read, so a full read requested while that read runs is
            // still seen below.
            reconcileFullRequested = false
            if (full) catchUpWindow.reset()
            currentCoroutineContext().ensureActive()
            // A different session, account or interrupt-store generation makes this read stale.
            if (target != sessionId || account != api.currentUserIdForStorage() ||
                interruptStoreGeneration != CodexInterruptStore.generation
            ) {
                throw CancellationException("History scope changed")
            }
            val confirmed = reconcileMutex.withLock { reconcileLocked(full) }
            if (!confirmed) {
                historyReadFailing = true
                noteHistoryResult(target, CodexHistoryFailure.Timeout)
                scheduleReconcileRetry(target, CodexHistoryOpenPolicy.advancesBackoff(CodexHistoryFailure.Timeout))
                return false
            }
            reconcileRetryAttempt = 0
            val widening = catchUpWindow.needsMore(committedEnd)
            if (!CodexHistoryHoldPolicy.batchStillOpen(forwardStage.fromIndex, committedEnd, forwardStage.confirmsGap)) {
                releaseGapRead(false)
            }
            // A full read requested while this one ran starts another pass.
            full = reconcileFullRequested
        } while (target == sessionId && (full || widening))
        historyReadFailing = false
        published = true
        finishHistoryPublication()
        if (!_sourceMissing.value) {
            // With no known entry count, the total is used.
            if (committedEnd < (lastKnownEntryCount ?: total)) {
                // More entries are known than are committed; keep reading forward.
                transcriptCatchUp.request()
            }
        }
        reconcileRetry?.cancel()
        reconcileRetry = null
        noteHistoryResult(target, null)
        recoverLoadedMedia()
        return true
    } catch (cancelled: CancellationException) {
        // Rethrown ahead of the generic catch, so a scope change or a cancelled job is never
        // classified or retried as a read failure.
        throw cancelled
    } catch (missing: CodexSourceMissingException) {
        markSourceMissing()
        reconcileRetry?.cancel()
        reconcileRetry = null
        return false
    } catch (read: Exception) {
        historyReadFailing = true
        val failure = CodexHistoryOpenPolicy.classify(read, phoneOnline, historyInterruptEpoch != generation)
        val recovered = noteHistoryResult(target, failure)
        if (recovered) {
            historyKeyRecoveryPending = true
            launchHistoryRetry(target, 0L)
        } else {
            scheduleReconcileRetry(target, CodexHistoryOpenPolicy.advancesBackoff(failure))
        }
        throw read
    } finally {
        // Cleared only if it is still this job, because a newer read may already have replaced it.
        if (reconcileRead === currentCoroutineContext()[Job]) {
            reconcileRead = null
        }
        // Passes true whenever nothing was published, including after failures and cancellation.
        releaseGapRead(!published)
    }
}
