/*
 * Runs a history read in the given scope and waits up to timeoutMillis for its result; a timeout
 * returns false.
 */
package com.belmevo.app.ui.cursor

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun awaitCursorHistoryRefresh(
    scope: CoroutineScope,
    timeoutMillis: Long = 12_000L,
    read: suspend () -> Boolean,
): Boolean {
    val pending = scope.async { read() }
    return try {
        withTimeoutOrNull(timeoutMillis) { pending.await() } ?: false
    } finally {
        // Cancelling in finally stops the read after a timeout or caller cancellation; a finished
        // read is unaffected.
        pending.cancel()
    }
}
