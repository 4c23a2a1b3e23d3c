/*
 * Tracks the session on screen and turns its candidate event ids into read reports only after
 * fresh data was fetched and then painted for it. The expected order is visible, candidates,
 * capture, fetched, painted. Each visible change bumps generation and clears state, so earlier
 * snapshots are rejected by fetched, painted and current.
 */
package com.belmevo.app.service

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.receiveAsFlow

object PushReadEvidence {
    data class Snapshot(val target: PushSessionPolicy.Target, val ids: List<String>, val generation: Long)
    private var target: PushSessionPolicy.Target? = null
    private var candidates = emptyList<String>()
    private var ready: Snapshot? = null
    private var generation = 0L
    val revision = MutableStateFlow(0L)
    /**
     * Holds up to 8 snapshots; when it is full, painted keeps the snapshot ready so a later paint
     * can retry.
     */
    private val pendingReads = Channel<Snapshot>(8)
    val reads: Flow<Snapshot> = pendingReads.receiveAsFlow()

    @Synchronized
    fun visible(next: PushSessionPolicy.Target?) {
        if (next == target) return
        target = next; candidates = emptyList(); ready = null
        generation++
    }

    @Synchronized
    fun candidates(forTarget: PushSessionPolicy.Target, ids: List<String>) {
        // Ids for a target that is no longer visible are dropped.
        if (forTarget == target) candidates = ids
    }

    @Synchronized
    fun capture(source: String, session: String): Snapshot? = target
        ?.takeIf { it.source == source && it.sessionId == session && candidates.isNotEmpty() }
        ?.let { Snapshot(it, candidates.toList(), generation) }

    @Synchronized
    fun fetched(snapshot: Snapshot?) {
        if (snapshot == null || snapshot.generation != generation || snapshot.target != target) return
        ready = snapshot
        revision.value++
    }

    @Synchronized
    fun painted(source: String, latest: Boolean) {
        val snapshot = ready
        if (snapshot == null) return
        if (!latest || snapshot.target.source != source || snapshot.target != target || snapshot.generation != generation) return
        if (pendingReads.trySend(snapshot).isSuccess) {
            ready = null
            // Sent ids leave candidates, so the next capture reports only ids not yet sent.
            candidates = candidates.filterNot(snapshot.ids::contains)
        }
    }

    @Synchronized fun current(proof: Snapshot) = proof.generation == generation && proof.target == target
}
