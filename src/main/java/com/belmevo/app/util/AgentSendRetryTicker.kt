package com.belmevo.app.util

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Retries sends that wait for the network, on a fixed beat. kick() starts ticking in scope unless
 * a tick loop already runs; every INTERVAL_MS the loop asks hasWaitingWork and runs retry while
 * work waits, and stops the first time none does. A later kick starts it again. Cancelling scope
 * ends it.
 */
class AgentSendRetryTicker(
    private val scope: CoroutineScope,
    private val hasWaitingWork: () -> Boolean,
    private val retry: () -> Unit,
) {
    private var job: Job? = null

    @Synchronized
    fun kick() {
        if (job?.isActive == true) return
        job = scope.launch {
            while (true) {
                delay(INTERVAL_MS)
                val stop = synchronized(this@AgentSendRetryTicker) {
                    val none = !hasWaitingWork()
                    if (none && job === coroutineContext[Job]) job = null
                    none
                }
                if (stop) break
                retry()
            }
        }
    }

    companion object {
        const val INTERVAL_MS = 5_000L
    }
}
