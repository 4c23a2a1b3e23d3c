/*
 * Lets concurrent callers share one suspend load per string key. The first caller starts the load
 * as an async job in the given scope, and later callers await the same deferred result. A reader
 * count on each entry decides when the entry is removed and its job cancelled.
 */
package com.belmevo.app.ui.chat

import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.ensureActive

internal class TranscriptHistoryReadPool<T>(
    private val scope: CoroutineScope,
) {
    // Readers of the same key share one load; it is cancelled once the last reader leaves.
    suspend fun read(
        key: String,
        load: suspend () -> T,
    ): T {
        coroutineContext.ensureActive()
        val flight = flights.getOrPut(key) {
            Flight(
                result = scope.async { runCatching { load() } },
            )
        }
        flight.readers++
        return try {
            flight.result.await().getOrThrow()
        } finally {
            flight.readers--
            if (flight.readers == 0 && flights[key] === flight) {
                flights.remove(key)
                flight.result.cancel()
            }
        }
    }

    private class Flight<T>(
        val result: Deferred<Result<T>>,
        var readers: Int = 0,
    )

    private val flights = linkedMapOf<String, Flight<T>>()
}
