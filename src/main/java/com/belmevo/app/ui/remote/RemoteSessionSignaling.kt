/*
 * Keeps a signaling connection to a remote host alive and delivers queued signals over it in
 * order. A single worker coroutine loops through open, optional join, serve and detach, and waits
 * with backoff between failed attempts. Callers enqueue signals into a shared pending list guarded
 * by lock and wake the writer through a conflated channel. Probe and expedite let outside code
 * force a reconnect or cut a backoff short. Close is one-way: it clears all queued state, and the
 * worker reports a terminal reason only if the session ended from inside.
 */
package com.belmevo.app.ui.remote

import com.belmevo.app.ui.settings.DebugLogger
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull

/**
 * The retryDelay result is later clamped to 0–30,000 ms, so a custom policy cannot stall
 * reconnects longer than that.
 */
internal class RemoteSessionSignaling(private val scope: CoroutineScope, private val open: suspend () -> RemoteSignalConnection, internal val onSignal: suspend (RemoteSignal) -> Unit, private val onAvailability: (Boolean) -> Unit = {}, private val onTerminal: (String) -> Unit = {}, private val isControlReady: () -> Boolean = { false }, private val retryDelay: (Int) -> Long = { RemoteRecoveryPolicy.delayMillis(it, Math.random()) }) {
    private companion object {
        private const val PROBE_TIMEOUT_MILLIS = 2_500L
    }

    internal class HostClosed(val reason: String) : Exception("remote_host_closed")
    internal data class Pending(val id: UUID, val raw: String)

    // Guards pending, socket, worker, closed, retryNow, pendingReceipt and replay; socket close
    // calls happen outside it.
    internal val lock = Any()
    // Conflated, so any number of enqueue calls between two writer passes collapse into a single
    // wake-up.
    internal val wakeWriter = Channel<Unit>(Channel.CONFLATED)
    internal val pending = ArrayList<Pending>()
    internal var replay = RemoteHandshakeReplay()
    private val expedite = Channel<Unit>(Channel.CONFLATED)
    private var socket: RemoteSignalSocket? = null
    private var worker: Job? = null
    internal var lastOffer: RemoteSignal.Description? = null
    internal var pendingReceipt: UUID? = null
    private var closed = false
    private var retryNow = false
    @Volatile private var probing = false

    fun start() {
        synchronized(lock) {
            if (closed || worker != null) return
            // The lazy job is started while lock is still held, so run's first locked step waits
            // until worker has been recorded.
            worker = scope.launch(start = CoroutineStart.LAZY) { run() }.also { it.start() }
        }
    }

    // Throws instead of queuing once closed or when replay rejects the signal. A Description
    // resets the queue to the handshake order before the new entry is added.
    fun enqueue(signal: RemoteSignal) {
        val raw = RemoteSignalCodec.encode(signal)
        synchronized(lock) {
            if (closed) throw CancellationException("remote_signaling_closed")
            if (!replay.record(signal)) throw RemoteWireException("signal_queue_overflow")
            if (signal is RemoteSignal.Description) {
                pending.clear()
                restoreHandshake()
            }
            // Identical encoded text is queued once; enqueuing the same candidate twice leaves a
            // single Pending.
            if (pending.none { it.raw == raw }) {
                checkCapacity(pending.map(Pending::raw) + raw)
                pending += Pending(UUID.randomUUID(), raw)
            }
        }
        wakeWriter.trySend(Unit)
    }

    private fun checkCapacity(values: List<String>) {
        // The limits cover the whole queue including the new entry, for example 128 entries
        // already queued plus one more overflows.
        if (values.size > 128 || values.sumOf(RemoteWireJson::bytes) > 4 * 1024 * 1024) {
            throw RemoteWireException("signal_queue_overflow")
        }
    }

    // Rebuilds the queue as replay's handshake messages first, with fresh ids, followed by every
    // other entry in its original order. Checking capacity before clearing leaves pending
    // unchanged when this throws.
    private fun restoreHandshake() {
        val handshake = replay.messages
        val candidates = pending.filterNot { it.raw in handshake }
        checkCapacity(handshake + candidates.map(Pending::raw))
        pending.clear()
        pending += handshake.map { Pending(UUID.randomUUID(), it) }
        pending += candidates
    }

    internal fun owns(candidate: RemoteSignalSocket) = synchronized(lock) {
        !closed && socket === candidate
    }

    fun probe() {
        // Only one probe runs at a time, and only against the socket that is current now.
        val active = synchronized(lock) { if (!closed && !probing) socket else null } ?: return
        probing = true
        scope.launch {
            try {
                withTimeout(PROBE_TIMEOUT_MILLIS) {
                    pingSocket(active)
                }
            } catch (_: TimeoutCancellationException) {
                // A ping that times out or fails closes that socket with retryNow set, so run
                // reconnects without a backoff wait.
                replace(active)
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                replace(active)
            } finally {
                probing = false
            }
        }
    }

    private fun replace(active: RemoteSignalSocket) {
        // A socket that was already replaced or detached is left alone.
        if (!owns(active)) return
        synchronized(lock) { retryNow = true }
        active.close()
    }

    fun expedite() {
        // Only has an effect while disconnected, where it ends the current backoff wait early.
        if (synchronized(lock) { !closed && socket == null }) expedite.trySend(Unit)
    }

    private fun isClosed() = synchronized(lock) { closed }

    // Clears the current socket if it still belongs to the connection; true when availability should drop.
    private fun detach(connection: RemoteSignalConnection?): Boolean {
        val notify = synchronized(lock) {
            if (socket !== connection?.socket) return@synchronized false
            socket = null
            pendingReceipt = null
            !closed
        }
        connection?.socket?.close()
        return notify
    }

    private suspend fun run() {
        var attempt = 0
        var terminalReason: String? = null
        var connection: RemoteSignalConnection? = null
        try {
            while (true) {
                currentCoroutineContext().ensureActive()
                connection = null
                try {
                    // retryNow is read and cleared in one step, so each forced retry skips exactly
                    // one wait.
                    val immediate = synchronized(lock) { retryNow.also { retryNow = false } }
                    if (attempt > 0 && !immediate) {
                        // Drops a stale expedite wake-up so it cannot cut this new wait short.
                        expedite.tryReceive()
                        // attempt - 1 makes the first retry use index 0; attempt itself is capped
                        // at 30 further down.
                        val wait = retryDelay(attempt - 1).coerceIn(0L, 30_000L)
                        withTimeoutOrNull(wait) {
                            expedite.receive()
                        }
                    }
                    connection = open()
                    currentCoroutineContext().ensureActive()
                    val next = connection.socket
                    synchronized(lock) {
                        if (closed) throw CancellationException("remote_signaling_closed")
                        socket = next
                        pendingReceipt = null
                        // When control is not ready on the new socket, the handshake is queued
                        // again ahead of the other entries.
                        if (!isControlReady()) restoreHandshake()
                    }
                    val join = connection.join
                    if (join != null) withTimeout(5_000) { sendJoin(next, join) }
                    // Stops quietly when close ran or the socket was replaced during the join.
                    if (!owns(next)) return
                    onAvailability(true)
                    // A join that succeeds resets the backoff to its first step.
                    attempt = 0
                    serve(next, dedicated = connection.join == null)
                    // Reached only if serve returns normally; its usual ending is an exception
                    // handled in the catch below.
                    if (detach(connection)) onAvailability(false)
                } catch (error: Exception) {
                    // Cancellation of the worker itself passes through here instead of counting as
                    // a retry.
                    currentCoroutineContext().ensureActive()
                    if (isClosed()) return
                    DebugLogger.log("W", "RemoteRecovery", "signalingRetry error=${error.javaClass.simpleName}:${(error as? RemoteWireException)?.code ?: (error as? RemoteApiException)?.reason ?: "-"} attempt=$attempt")
                    // Only these cases end the session, for example a RemoteApiException with
                    // status 401 yields remote_session_forbidden. Anything else leads to another
                    // attempt.
                    terminalReason = when {
                        error is HostClosed -> error.reason
                        error is RemoteApiException && error.status == 401 -> "remote_session_forbidden"
                        error is RemoteApiException && RemoteRecoveryPolicy.isTerminal(error.reason) -> error.reason
                        error is RemoteWireException && error.code == "signal_queue_overflow" -> error.code
                        else -> null
                    }
                    if (terminalReason != null) return
                    attempt = (attempt + 1).coerceAtMost(30)
                    if (detach(connection)) onAvailability(false)
                }
            }
        } finally {
            // Runs on every exit, including cancellation, so availability drops and the session
            // closes exactly once.
            if (detach(connection)) onAvailability(false)
            // A reason is only reported when the signaling was not closed from outside.
            val reason = synchronized(lock) { if (closed) null else terminalReason }
            close()
            reason?.let(onTerminal)
        }
    }

    // A normal return from serveLoop is turned into a CancellationException. Because it is an
    // Exception, run's catch handles it as a retryable failure. The finally cancels whatever
    // serveLoop launched in this scope.
    private suspend fun serve(active: RemoteSignalSocket, dedicated: Boolean) {
        coroutineScope {
            try {
                serveLoop(this, dedicated, active)
                throw CancellationException("remote_signal_end")
            } finally {
                coroutineContext.cancelChildren()
            }
        }
    }

    // Sends the head of pending and removes it only after the next pass confirms that it is still
    // the same entry. A queue rebuilt during the send therefore starts again from its new head.
    internal suspend fun write(active: RemoteSignalSocket) {
        val iterator = wakeWriter.iterator()
        var sent: Pending? = null
        var waiting = true
        while (true) {
            if (waiting) {
                if (!iterator.hasNext()) return
                iterator.next()
            } else synchronized(lock) {
                // Drop the written head entry unless the queue was rebuilt meanwhile.
                if (owns(active) && pending.firstOrNull()?.id == sent?.id) pending.removeAt(0)
            }
            // While the socket is not owned, the writer goes back to waiting for the next wake-up
            // rather than sending.
            if (!owns(active)) {
                waiting = true
                continue
            }
            val next = synchronized(lock) { pending.firstOrNull() }
            if (next == null) { waiting = true; continue }
            val signal = RemoteSignalCodec.decode(next.raw)
            // Only answers are wrapped with the entry id and recorded as pendingReceipt; every
            // other signal goes out as its raw text.
            val frame = if (signal is RemoteSignal.Description && signal.descriptionType == "answer") {
                synchronized(lock) { if (owns(active)) pendingReceipt = next.id }
                RemoteSignalDelivery.description(next.raw, next.id)
            } else {
                next.raw
            }
            socketOperation { sendWire(active, frame) }
            sent = next
            waiting = false
        }
    }

    // A timeout becomes RemoteWireException("signal_operation_failed"), while cancellation of the
    // calling coroutine still propagates through ensureActive.
    internal suspend fun socketOperation(block: suspend () -> Unit) {
        try {
            withTimeout(5_000L) { block() }
        } catch (error: CancellationException) {
            currentCoroutineContext().ensureActive()
            throw RemoteWireException("signal_operation_failed")
        }
    }

    fun close() {
        val (active, job) = synchronized(lock) {
            // Repeated calls return here, so the cleanup below runs only once.
            if (closed) return
            closed = true
            (socket to worker).also {
                socket = null
                worker = null
                pending.clear()
                replay = RemoteHandshakeReplay()
                pendingReceipt = null
            }
        }
        active?.close()
        job?.cancel()
        // Cancelling wakeWriter ends the writer's wait; enqueue never reaches it afterwards
        // because closed is checked first.
        wakeWriter.cancel()
    }
}
