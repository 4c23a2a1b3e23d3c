package com.belmevo.app.ui.cc

/**
 * How a record restored from disk may proceed.
 *
 * - A record that already failed stays failed.
 * - A record that already reached the cloud is never resent: replaying it
 *   could type the same words twice, which is worse than reporting the
 *   outcome as unknown.
 * - A waiting record resumes its wait only if the wait policy allows it.
 * - Anything else resumes.
 */
object CCOutboxRestorePolicy {
    fun restoredState(record: CCOutboxRecord, nowMs: Long): CCOutboxRestoredState {
        // Failure is checked first, so a record that failed after dispatch restores as Failed, not
        // Unconfirmed.
        if (record.failureReason != null) return CCOutboxRestoredState.Failed

        // At-most-once. Never auto-resend reached work.
        if (record.dispatchedAtMs != null) return CCOutboxRestoredState.Unconfirmed

        // A wait the policy no longer allows after a restart fails instead of resuming.
        val waitingSince = record.waitingSinceMs
        return when {
            waitingSince != null && CCOfflineWaitPolicy.resumesAfterRestart(waitingSince, nowMs) ->
                CCOutboxRestoredState.Waiting
            // A wait the policy no longer allows fails here rather than falling through to Resume
            // and sending without the wait.
            waitingSince != null -> CCOutboxRestoredState.Failed
            else -> CCOutboxRestoredState.Resume
        }
    }
}
