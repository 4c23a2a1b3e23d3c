package com.belmevo.app.ui.cc

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Owns catch-up retry timing: exponential doubling from [initialMs], clamped at the
 * [CCCatchUpRetryPolicy] max, resettable, and never terminal. There is no retry cap.
 *
 * [detach] cancels pending retry work and refuses further scheduling until [attach].
 */
class CCCatchUpRetryScheduler(
    private val scope: CoroutineScope,
    private val initialMs: Long = CCCatchUpRetryPolicy.INITIAL_MS,
) {
    private var delayMs: Long = initialMs
    private var job: Job? = null
    var attached: Boolean = true
        private set
    val pending: Boolean get() = job?.isActive == true

    /**
     * Widen the delay for the next failure, then wait the current delay and run [read].
     * Coalesces: while one attempt is pending, a second failure does not stack a
     * duplicate timer or double-widen. Work scheduled after [detach] never runs.
     */
    fun schedule(read: suspend () -> Unit) {
        // A second failure while a timer runs is dropped, so the delay widens once per attempt.
        if (!attached || job?.isActive == true) return
        val waitMs = delayMs
        // The wait uses the old delay: the first attempt waits initialMs, the next twice that.
        delayMs = CCCatchUpRetryPolicy.next(delayMs)
        job = scope.launch {
            delay(waitMs)
            // Cleared before read so a failure inside read can schedule the next attempt; the
            // running job still counts as active.
            job = null
            // Attachment is checked again after the wait, not only at scheduling time.
            if (attached) read()
        }
    }

    /** Restores the initial delay and cancels any pending retry. */
    fun reset() {
        delayMs = initialMs
        job?.cancel()
        job = null
    }

    /** Cancels pending retry work and refuses further scheduling. */
    fun detach() {
        attached = false
        // Because reset also restores initialMs, retries after attach start over from the initial
        // delay.
        reset()
    }

    /** Allows work to be scheduled again. */
    fun attach() {
        attached = true
    }
}
