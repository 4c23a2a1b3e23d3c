package com.belmevo.app.ui.codex

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.yield

/**
 * Coalesces advisory open/watch triggers into a fresh latest read. A full
 * retry already rebuilds the tail, so it must not queue a second read behind
 * itself. Requests made while a read is running schedule one more read after
 * that read finishes, which keeps a late daemon advance visible without
 * stacking unbounded reads.
 */
internal class CodexTranscriptCatchUp(
    private val scope: CoroutineScope,
    private val inFlight: () -> Job?,
    private val retryOwnsRead: () -> Boolean,
    private val read: suspend () -> Unit,
) {
    /**
     * Non-null while a catch-up loop is running. Further request() calls only raise the flag for
     * that loop.
     */
    private var job: Job? = null
    private var requested = false

    fun request() {
        requested = true
        if (job != null) return
        job = scope.launch {
            try {
                // `launch` may run this body inline. Let a requester finish the
                // state transition that started us first.
                yield()
                while (requested) {
                    inFlight()?.join()
                    // Cleared after the join, so requests made during the in-flight read collapse
                    // into this one read. Requests made during read() set it again and loop once
                    // more.
                    requested = false
                    if (retryOwnsRead()) break
                    try {
                        read()
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        // A failed read does not end catch-up; a pending request reads again.
                    }
                }
            } finally {
                // Clears only if this coroutine is still the current job. After reset() and a new
                // request(), a newer job must not be forgotten.
                if (job === coroutineContext[Job]) job = null
            }
        }
    }

    fun reset() {
        job?.cancel()
        job = null
        requested = false
    }
}
