package com.belmevo.app.ui.chat

import com.belmevo.app.ui.components.AgentPresenceReducer
import com.belmevo.app.ui.components.AgentPresenceSnapshot
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Observes presence for the selected rail target while in the foreground, republishing on a
 * fixed expiry tick. A monotonically increasing generation discards work from stale runs.
 */
class AgentRailPresenceObserver(
    private val scope: CoroutineScope,
    private val now: () -> Long,
    private val fetch: suspend (AgentRailPresenceTarget, AgentPresenceSnapshot?) -> AgentPresenceSnapshot?,
    private val publish: (AgentRailPresenceView) -> Unit,
    val tickMillis: Long = 1_000L,
) {
    private var target: AgentRailPresenceTarget? = null
    private var foreground = false
    private var generation = 0L
    private var reducer = AgentPresenceReducer()
    private var job: Job? = null
    private var failed = false

    fun select(next: AgentRailPresenceTarget?) {
        if (next == target) return
        // Bumping the generation makes an already-resumed fetch or tick drop its result, since
        // cancel alone is cooperative.
        generation += 1
        job?.cancel()
        job = null
        target = next
        // A fresh reducer means the previous target's snapshot is never published for the new one.
        reducer = AgentPresenceReducer()
        failed = false
        emit()
        start()
    }

    fun setForeground(value: Boolean) {
        if (foreground == value) return
        foreground = value
        generation += 1
        job?.cancel()
        job = null
        emit()
        start()
    }

    fun retry() {
        generation += 1
        job?.cancel()
        job = null
        start()
    }

    private fun emit() {
        publish(AgentRailPresenceView(
            target = target,
            snapshot = reducer.snapshot,
            online = reducer.online(now()),
            dispatchAvailable = reducer.canDispatch(now()),
            refreshFailed = failed,
        ))
    }

    private fun start() {
        val current = target ?: return
        if (!foreground) return
        // Each run gets its own number, and both the tick loop and the fetch compare against it.
        generation += 1
        val run = generation
        // The tick loop is a child of this job, so cancelling the job stops both.
        job = scope.launch {
            // Expiry tick: republish until this run is superseded.
            launch {
                while (isActive) {
                    delay(tickMillis)
                    if (run != generation) break
                    emit()
                }
            }
            val base = reducer.snapshot
            val result = fetch(current, base)
            if (run != generation) return@launch
            // A null result flags failure, whether or not a snapshot existed before this fetch. The
            // reducer is cleared either way.
            result?.let { reducer.accept(it, current.computerId, now()); failed = false }
                ?: run { failed = true; reducer = AgentPresenceReducer() }
            emit()
        }
    }
}
