/*
 * Drives a picker of remote agent sessions. It loads a catalog and identifies the current session
 * in parallel under a deadline, publishing progress and failures through one state flow, and lets
 * a row be bound to the session. Each refresh bumps a generation counter, and every coroutine
 * captures that ticket and writes state only while current(ticket) holds, so results from
 * superseded or closed work are dropped. After close, refresh and bind only clear state or return
 * early.
 */
package com.belmevo.app.ui.remote

import com.belmevo.app.ui.codex.CodexSidebarSyncState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

class RemoteAgentPickerModel(
    val target: RemoteAgentContext,
    private val scope: CoroutineScope,
    private val isCurrent: () -> Boolean,
    private val load: suspend (force: Boolean) -> RemoteAgentCatalog,
    private val resolve: suspend (rowId: String?) -> RemoteAgentContext?,
    private val deadlineMs: Long = 8_000L
) : AutoCloseable {
    private val mutable = MutableStateFlow(RemoteAgentPickerState())
    val state = mutable.asStateFlow()
    // Bumped on every refresh and on close; work started under an older ticket no longer writes state.
    private var generation = 0L
    private var work: Job? = null
    private var binding: Job? = null
    private var closed = false

    /**
     * Null while resolving; otherwise the resolved context is matched against the catalog rows, or
     * an empty list when no catalog has loaded.
     */
    val currentRow
        get() = if (state.value.resolving) null else RemoteAgentCurrentSession.match(
            target, state.value.resolved, state.value.catalog?.rows.orEmpty()
        )

    /**
     * A ticket is live only if the model is open, no newer refresh or close has bumped generation,
     * and the isCurrent callback returns true.
     */
    private fun current(ticket: Long) = !closed && generation == ticket && isCurrent()

    fun refresh(force: Boolean = false, identify: Boolean = true): Job {
        if (closed || !isCurrent()) { clear(); return scope.launch {} }
        // A running refresh is returned instead of restarted, except when identify is requested
        // after a failed resolution; that case cancels it and retries.
        work?.takeIf { it.isActive && (!identify || !state.value.resolutionFailed) }?.let { return it }
        work?.cancel(); binding?.cancel(); binding = null
        val ticket = ++generation
        // A context with a session id is kept as a fallback for when resolve reports busy.
        val previous = state.value.resolved?.takeIf { it.sessionId != null }
        val preserveFailure = !identify && state.value.resolutionFailed
        // With identify false, the earlier resolved context and any resolution failure survive the
        // refresh; with identify true, the resolved context is cleared.
        mutable.value = state.value.copy(
            resolved = if (identify) null else state.value.resolved,
            resolving = true, refreshing = true,
            refreshFailed = false, resolutionFailed = preserveFailure, binding = false
        )
        val job = scope.launch {
            // Stays true until identification finishes, so a timeout can also mark resolution as
            // failed.
            var pending = identify
            try {
                val ready = withTimeoutOrNull(deadlineMs) {
                    coroutineScope {
                        val catalog = async { receiveCatalog(force, ticket) }
                        if (identify) {
                            val context = try {
                                resolve(null)
                            } catch (error: CancellationException) {
                                throw error
                            } catch (error: RemoteAgentBusyException) {
                                // On busy, the previous context is reused and failure is flagged
                                // only when there was none.
                                if (previous == null && current(ticket)) mutable.value = state.value.copy(resolutionFailed = true)
                                previous
                            } catch (error: Exception) {
                                if (current(ticket)) mutable.value = state.value.copy(resolutionFailed = true)
                                null
                            }
                            // A stale ticket stops before writing resolved and skips the forced
                            // reload below.
                            if (!current(ticket)) return@coroutineScope
                            mutable.value = state.value.copy(resolved = context)
                            pending = false
                        }
                        val fresh = catalog.await()
                        // A cached catalog that lacks the resolved session, or an unsynced codex sidebar, is reloaded once with force.
                        if (fresh && !force && current(ticket)) {
                            val catalog = state.value.catalog
                            // True when the resolved session has an id but no catalog row matches
                            // it.
                            val row = state.value.resolved?.sessionId != null && currentRow == null
                            val codex = target.engine == "codex" &&
                                catalog?.codexSync != CodexSidebarSyncState.Synced
                            if (row || codex) receiveCatalog(true, ticket)
                        }
                    }
                    true
                }
                // A timeout is recorded as a catalog failure and, while resolution is still pending, as
                // a resolution failure too.
                if (ready == null && current(ticket)) {
                    mutable.value = state.value.copy(
                        refreshFailed = true,
                        resolutionFailed = state.value.resolutionFailed || pending
                    )
                }
            } finally {
                // Only the latest generation resets the flags, and the whole state is wiped if
                // isCurrent is now false.
                if (generation == ticket) if (!isCurrent()) clear()
                else mutable.value = state.value.copy(resolving = false, refreshing = false)
            }
        }
        work = job
        return job
    }

    /**
     * Returns true only when the loaded catalog was stored, so a stale or failed load never
     * triggers the forced reload. Cancellation is rethrown so cancel and the timeout still stop
     * the work.
     */
    private suspend fun receiveCatalog(force: Boolean, ticket: Long) =
        try {
            val catalog = load(force)
            if (!current(ticket)) false else {
                mutable.value = state.value.copy(catalog = catalog, refreshFailed = false)
                true
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            if (current(ticket)) mutable.value = state.value.copy(refreshFailed = true)
            false
        }

    fun bind(row: RemoteAgentRow, onConfirmed: () -> Unit) {
        // Binding is ignored while another bind runs or resolution is in progress, and is allowed
        // only for claude or grok targets that permit binding, for rows from the target's own
        // source device.
        if (closed || !isCurrent() || binding?.isActive == true || state.value.resolving ||
            target.canBindSession != true || target.engine !in setOf("claude", "grok") ||
            row.sourceDeviceId != target.sourceDeviceId
        ) return
        // The current generation is reused without bumping, so a later refresh or close discards
        // this bind's outcome.
        val ticket = generation
        mutable.value = state.value.copy(binding = true, bindingFailed = false)
        binding = scope.launch {
            try {
                try {
                    // A timeout yields null, which matches no row and is reported as a binding
                    // failure.
                    val context = withTimeoutOrNull(PERMISSION_MUTATION_TIMEOUT_MS) { resolve(row.id) }
                    if (current(ticket)) {
                        if (RemoteAgentCurrentSession.match(target, context, listOf(row)) != null) onConfirmed()
                        else mutable.value = state.value.copy(bindingFailed = true)
                    }
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    if (current(ticket)) mutable.value = state.value.copy(bindingFailed = true)
                }
            } finally {
                // If a refresh has since bumped the ticket, it already reset binding to false.
                if (current(ticket)) mutable.value = state.value.copy(binding = false)
            }
        }
    }

    private fun clear() { mutable.value = RemoteAgentPickerState() }
    override fun close() {
        // Bumping generation before cancelling makes every pending finally block skip its state
        // writes.
        closed = true; generation += 1; work?.cancel(); binding?.cancel(); clear()
    }

    private companion object { const val PERMISSION_MUTATION_TIMEOUT_MS = 4_000L }
}
