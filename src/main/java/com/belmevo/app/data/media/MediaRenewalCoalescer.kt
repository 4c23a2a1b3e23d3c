/*
 * Runs the work once per key at a time, letting concurrent callers with that key share its result;
 * a lock guards the map of pending deferreds, which are dropped when the work ends or clear()
 * runs.
 */
package com.belmevo.app.data.media

import kotlinx.coroutines.CompletableDeferred

internal class MediaRenewalCoalescer {
    private val lock = Any()
    private val inflight = HashMap<String, CompletableDeferred<String?>>()

    suspend fun run(key: String, work: suspend () -> String?): String? {
        // Only the first caller for a key becomes owner and runs the work; the others await its
        // deferred.
        val (deferred, owner) = synchronized(lock) {
            val current = inflight[key]
            if (current != null) {
                current to false
            } else {
                val created = CompletableDeferred<String?>()
                inflight[key] = created
                created to true
            }
        }
        if (!owner) return deferred.await()

        try {
            val result = work()
            deferred.complete(result)
            return result
        } finally {
            // Release any waiters and drop the entry even when the work failed or was cancelled.
            deferred.complete(null)
            synchronized(lock) {
                // The identity check spares an entry that a newer owner registered after clear().
                if (inflight[key] === deferred) inflight.remove(key)
            }
        }
    }

    fun clear() = synchronized(lock) {
        // Release suspended callers before dropping their entries.
        for (deferred in inflight.values) deferred.complete(null)
        inflight.clear()
    }
}
