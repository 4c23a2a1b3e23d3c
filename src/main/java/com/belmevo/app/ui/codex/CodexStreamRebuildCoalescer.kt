package com.belmevo.app.ui.codex

import kotlinx.coroutines.Job
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Coalesces publishes: while a delayed publish is pending, further [schedule] calls
 * are no-ops, so a burst of calls collapses into one [publish] per [windowMs].
 */
class CodexStreamRebuildCoalescer(
    private val scope: CoroutineScope,
    private val windowMs: Long = WINDOW_MS,
    private val publish: () -> Unit,
) {
    private var job: Job? = null

    /**
     * True from schedule() until the delayed publish starts or published() cancels it.
     */
    val pending: Boolean get() = job != null

    fun schedule() {
        if (job != null) return
        job = scope.launch {
            delay(windowMs)
            // Cleared before publish() runs, so a schedule() made during or after publish opens a
            // new window instead of being dropped.
            job = null
            publish()
        }
    }

    /**
     * Cancels any pending delayed publish.
     */
    fun published() {
        job?.cancel()
        job = null
    }

    companion object {
        const val WINDOW_MS = 120L
    }
}
