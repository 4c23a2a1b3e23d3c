package com.belmevo.app.ui.codex

import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Serializes watch and release sends per engine and session.
 */
class CodexWatchLeases(
    private val scope: CoroutineScope,
) {
    companion object {
        val shared = CodexWatchLeases(CoroutineScope(SupervisorJob() + Dispatchers.IO))
    }

    private class Lease {
        @Volatile var generation: Long = 0
        val mutex = Mutex()
    }

    private val leases = ConcurrentHashMap<String, Lease>()

    /**
     * One lease per engine and session pair; entries are never removed from the map.
     */
    private fun lease(engine: String, sessionId: String): Lease =
        leases.computeIfAbsent("$engine|$sessionId") { Lease() }

    fun opened(engine: String, sessionId: String) {
        lease(engine, sessionId).generation += 1
    }

    // Waits for the lease lock instead of dropping the send.
    suspend fun watch(engine: String, sessionId: String, send: suspend () -> Unit) {
        lease(engine, sessionId).mutex.withLock { send() }
    }

    fun release(engine: String, sessionId: String, send: suspend () -> Unit) {
        val lease = lease(engine, sessionId)
        // Captured now, so an opened() call before this queued release runs moves the count and
        // cancels the send.
        val releaseGeneration = lease.generation
        // Returns at once; the send runs later on the scope, after any watch already holding the
        // lock.
        scope.launch {
            lease.mutex.withLock {
                // Skipped when the session was opened again after this release was requested.
                if (lease.generation == releaseGeneration) send()
            }
        }
    }
}
