/*
 * Keeps agent session payloads in memory, keyed by namespace and engine, and lets concurrent
 * callers share one fetch per key. value returns an entry younger than maxAgeMs or joins or starts
 * a shared fetch, and awaitAndStore merges that fetch's result into the entry. store, replace,
 * seed and invalidate edit entries directly, while per-fetch ids and the generation counter bumped
 * by clear let a late fetch result see that it was superseded. Every read and write of the maps
 * and the counter happens inside mutex.withLock.
 */
package com.belmevo.app.data.remote

import com.belmevo.app.data.model.CCSession
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class AgentSessionMemoryCache(
    private val maxAgeMs: Long = 60_000L,
    private val nowMs: () -> Long = System::currentTimeMillis
) {
    /**
     * SupervisorJob keeps one failed fetch from cancelling the scope or other fetches, and fetches
     * run outside the caller's coroutine, so a cancelled caller does not cancel a fetch others
     * share.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val mutex = Mutex()
    private val entries = mutableMapOf<String, Entry>()
    private val inFlight = mutableMapOf<String, PendingFetch>()
    /**
     * Keys invalidated since their last successful write, so that seed stores them with timestamp
     * 0 and they read as stale.
     */
    private val invalidated = mutableSetOf<String>()
    /**
     * Bumped only by clear, so fetches started before a clear can tell their result belongs to
     * discarded state.
     */
    private var generation = 0L

    suspend fun value(
        namespace: String,
        engine: String,
        forceNetwork: Boolean = false,
        fetch: suspend () -> AgentSessionPayload
    ): AgentSessionPayload {
        val key = cacheKey(namespace, engine)
        val lookup = mutex.withLock {
            val cached = entries[key]
            // With maxAgeMs 60000 and fetchedAtMs 1000, the entry is fresh at now 60999 (59999 <
            // 60000) and refetched at 61000.
            if (!forceNetwork && cached != null && nowMs() - cached.fetchedAtMs < maxAgeMs) {
                Lookup.Ready(cached.payload)
            } else {
                // An existing fetch for the key is joined even when forceNetwork is set, so a
                // forced call never starts a second concurrent fetch.
                val inFlightFetch = inFlight[key] ?: PendingFetch(
                    id = UUID.randomUUID(),
                    generation = generation,
                    task = scope.async { fetch() }
                ).also { inFlight[key] = it }
                Lookup.Pending(key, inFlightFetch)
            }
        }
        return when (lookup) {
            is Lookup.Ready -> lookup.payload
            is Lookup.Pending -> awaitAndStore(engine, lookup.key, lookup.fetch)
        }
    }

    private suspend fun awaitAndStore(engine: String, key: String, fetch: PendingFetch): AgentSessionPayload {
        return try {
            val fetched = fetch.task.await()
            mutex.withLock {
                // A clear ran after this fetch started, so its result is dropped and the caller
                // gets a CancellationException.
                if (fetch.generation != generation) return@withLock throw CancellationException()
                // store or invalidate removed this fetch, or a newer one replaced it, so the
                // current entry wins and nothing is written.
                if (inFlight[key]?.id != fetch.id) return@withLock entries[key]?.payload ?: fetched
                val merged = merge(engine, entries[key]?.payload, fetched)
                entries[key] = Entry(merged, nowMs())
                inFlight.remove(key)
                invalidated.remove(key)
                merged
            }
        } catch (error: Throwable) {
            // A caller cancelled while the shared task still runs leaves it registered for other
            // waiters; failures and finished or cancelled tasks drop the registration if it is
            // still this fetch.
            if (error !is CancellationException || !fetch.task.isActive) {
                mutex.withLock {
                    if (inFlight[key]?.id == fetch.id) inFlight.remove(key)
                }
            }
            throw error
        }
    }

    suspend fun seed(namespace: String, engine: String, payload: AgentSessionPayload, fetchedAtMs: Long) {
        val key = cacheKey(namespace, engine)
        mutex.withLock {
            // Only fills an empty slot and never overwrites an entry already present.
            if (entries[key] == null) entries[key] = Entry(payload, if (key in invalidated) 0L else fetchedAtMs)
        }
    }

    suspend fun store(namespace: String, engine: String, payload: AgentSessionPayload): AgentSessionPayload {
        val key = cacheKey(namespace, engine)
        return mutex.withLock {
            val merged = merge(engine, entries[key]?.payload, payload)
            // Removing the pending fetch makes its later result defer to this entry.
            inFlight.remove(key)
            entries[key] = Entry(merged, nowMs())
            invalidated.remove(key)
            merged
        }
    }

    suspend fun replace(
        namespace: String,
        engine: String,
        session: CCSession,
        fallbackSessions: List<CCSession>
    ): AgentSessionPayload {
        val key = cacheKey(namespace, engine)
        return mutex.withLock {
            val current = entries[key]?.payload
            // Without an entry, fallbackSessions seed the list; a session with a matching key is
            // replaced in place, otherwise it is put first.
            val sessions = (current?.sessions ?: fallbackSessions).toMutableList()
            val existingIndex = sessions.indexOfFirst { it.key == session.key }
            if (existingIndex >= 0) sessions[existingIndex] = session
            else sessions.add(0, session)
            AgentSessionPayload(
                sessions = sessions,
                bridgeOnline = current?.bridgeOnline ?: true,
                sessionWindow = current?.sessionWindow
            ).also {
                entries[key] = Entry(it, nowMs())
                invalidated.remove(key)
            }
        }
    }

    suspend fun invalidate(namespace: String, engine: String) {
        val key = cacheKey(namespace, engine)
        mutex.withLock {
            invalidated += key
            // Waiters on the cancelled task get a CancellationException from await.
            inFlight.remove(key)?.task?.cancel()
            // The payload stays readable but with timestamp 0 it fails the age check, so the next
            // value call fetches.
            entries[key]?.let { entries[key] = it.copy(fetchedAtMs = 0L) }
        }
    }

    suspend fun fetchedAtMs(namespace: String, engine: String): Long? {
        return mutex.withLock { entries[cacheKey(namespace, engine)]?.fetchedAtMs }
    }

    suspend fun clear() {
        mutex.withLock {
            // Running fetches still finish, but the changed generation makes awaitAndStore refuse
            // their results.
            generation += 1
            inFlight.values.forEach { it.task.cancel() }
            inFlight.clear()
            invalidated.clear()
            entries.clear()
        }
    }

    private fun merge(
        engine: String,
        current: AgentSessionPayload?,
        incoming: AgentSessionPayload
    ): AgentSessionPayload {
        // An offline bridge reporting no sessions keeps the cached sessions and window
        val suspiciousOffline = current != null &&
            !incoming.bridgeOnline &&
            incoming.sessions.isEmpty() &&
            current.sessions.isNotEmpty()
        // With incoming offline and empty while current holds three sessions, the three sessions
        // and the current window are kept, but bridgeOnline still comes from incoming.
        val preserved = if (suspiciousOffline) current else null
        val merged = preserved?.sessions
            ?: CCSession.mergeSessionLists(engine, current?.sessions.orEmpty(), incoming.sessions)
        return AgentSessionPayload(
            merged,
            incoming.bridgeOnline,
            if (preserved != null) preserved.sessionWindow else incoming.sessionWindow,
            null
        )
    }

    private fun cacheKey(namespace: String, engine: String): String = "$namespace|$engine"

    private sealed interface Lookup {
        data class Ready(val payload: AgentSessionPayload) : Lookup
        data class Pending(val key: String, val fetch: PendingFetch) : Lookup
    }

    /**
     * The random id tells this fetch apart from a later fetch registered under the same key.
     */
    private data class PendingFetch(
        val id: UUID,
        val generation: Long,
        val task: Deferred<AgentSessionPayload>
    )

    private data class Entry(
        val payload: AgentSessionPayload,
        val fetchedAtMs: Long
    )
}
