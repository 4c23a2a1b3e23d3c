package com.belmevo.app.ui.remote.files

import java.util.UUID
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.collections.ArrayDeque

class RemoteFileTransferEngine(
    private val role: RemoteFileTransferRole,
    private val listTimeoutMillis: Long,
) : RemoteFileEndpoint {

    /** Single lane that owns all engine state. */
    private val serial: CoroutineDispatcher = Dispatchers.Default.limitedParallelism(1)
    /**
     * SupervisorJob keeps one failing child from cancelling the rest of the engine's work, and the
     * serial dispatcher keeps every launched task on the single state lane.
     */
    private val scope = CoroutineScope(SupervisorJob() + serial)

    private val inbox = Channel<Inbound>(Channel.UNLIMITED)
    private val outbox = Channel<Pair<RemoteFileMessage, Long>>(Channel.UNLIMITED)
    private var pumpJob: Job? = null

    private val order = mutableListOf<UUID>()
    private val outgoing = HashMap<UUID, Outgoing>()
    private val incoming = HashMap<UUID, Incoming>()
    /** Pending directory listings; failed immediately when the link disappears. */
    private val listWaiters =
        HashMap<UUID, CompletableDeferred<RemoteFileListing>>()
    /** Inbound frames held until a sender is attached. */
    private val framesAwaitingAttach = ArrayDeque<ByteArray>()
    private val mutableAttached = MutableStateFlow(false)
    private var sender: RemoteFileSender? = null
    /** Bumps when the link is torn down so work started on an earlier link can be told apart. */
    private var linkEpoch = 0L
    private var closed = false

    fun close() {
        // Runs on the serial lane so closing cannot interleave with send, fetch or cancel. A
        // second close finds closed set and does nothing.
        scope.launch {
            if (closed) return@launch
            closed = true
            // Work carrying the old epoch can now tell that its link is gone.
            linkEpoch += 1
            sender = null
            mutableAttached.value = false
            for (id in order) {
                val out = outgoing[id]
                if (out != null) {
                    if (!out.item.state.isTerminal) {
                        out.item = out.item.copy(
                            state = RemoteFileTransferState.Failed(RemoteFileFailure.ConnectionLost),
                        )
                    }
                    // The source is deleted even when the transfer had already finished, failed or
                    // been cancelled.
                    if (out.removeAfterTransfer) out.source.delete()
                }
                val inc = incoming[id]
                if (inc != null && !inc.item.state.isTerminal) {
                    closeOutput(inc)
                    inc.item = inc.item.copy(
                        state = RemoteFileTransferState.Failed(RemoteFileFailure.ConnectionLost),
                    )
                    // Controllers never keep partials.
                    if (role is RemoteFileTransferRole.Controller) removePartial(id)
                }
            }
            // Waiters are resolved before the channels close, so no caller stays suspended on a
            // reply that can no longer arrive.
            resolveAllWaiters(Reply.LinkLost)
            failListWaiters(RemoteFileFailure.ConnectionLost)
            framesAwaitingAttach.clear()
            inbox.close()
            outbox.close()
            pumpJob?.cancel()
            notifyChange()
            // Cancelled last, after listeners have seen the final states. The scope cannot run
            // work after this.
            scope.cancel()
        }
    }

    // MARK: - API

    /**
     * Queues up to 20 files for sending and returns their ids in source order.
     */
    override suspend fun send(sources: List<RemoteFileTransferSource>): List<UUID> = withContext(serial) {
        // A closed engine queues nothing and returns no ids.
        if (closed) return@withContext emptyList<UUID>()
        val results = mutableListOf<UUID>()
        // Sources beyond the first 20 are dropped without an id.
        for (source in sources.take(20)) {
            val id = UUID.randomUUID()
            val size = source.file.length()
            val baseState = if (sender == null) RemoteFileTransferState.WaitingForConnection else RemoteFileTransferState.Queued
            // An unreadable source outranks an oversized one; files over 2 GiB are rejected.
            val state = when {
                !source.file.isFile || !source.file.canRead() -> RemoteFileTransferState.Failed(RemoteFileFailure.NotFound)
                // The limit is 2,147,483,648 bytes, so a file of exactly 2 GiB is still accepted.
                size > 2_147_483_648L -> RemoteFileTransferState.Failed(RemoteFileFailure.TooLarge)
                else -> baseState
            }
            outgoing[id] = Outgoing(
                item = RemoteFileTransferItem(
                    id = id,
                    direction = RemoteFileTransferDirection.Outgoing,
                    name = RemoteFileNaming.sanitized(source.name),
                    size = size,
                    bytesTransferred = 0,
                    state = state,
                ),
                source = source.file,
                removeAfterTransfer = source.removeAfterTransfer,
            )
            order.add(id)
            results.add(id)
        }
        notifyChange()
        schedulePump()
        results
    }

    /**
     * Requests one remote file; returns null when the engine is closed, is not a controller,
     * or the path is empty or invalid.
     */
    override suspend fun fetch(root: RemoteFileRoot, path: List<String>, size: Long): UUID? =
        withContext(serial) {
            // path.isEmpty() is checked before path.last() is used below, which would throw on an
            // empty list.
            if (closed || role !is RemoteFileTransferRole.Controller || path.isEmpty() || !RemoteFileNaming.isValidPath(path)) return@withContext null
            val id = UUID.randomUUID()
            incoming[id] = Incoming(
                RemoteFileTransferItem(
                    id = id,
                    direction = RemoteFileTransferDirection.Incoming,
                    name = RemoteFileNaming.sanitized(path.last()),
                    size = size,
                    bytesTransferred = 0,
                    state = if (sender == null) RemoteFileTransferState.WaitingForConnection
                    else RemoteFileTransferState.Preparing,
                ),
                root to path,
            )
            order.add(id)
            notifyChange()
            // Without a sender, the item stays WaitingForConnection and no request goes out yet.
            if (sender != null) requestFetch(id, linkEpoch)
            id
        }

    /**
     * Lists one remote directory and awaits its snapshot, correlated by a fresh UUID.
     */
    override suspend fun list(root: RemoteFileRoot, path: List<String>): RemoteFileListing = withContext(serial) {
        if (closed || role !is RemoteFileTransferRole.Controller) {
            throw RemoteFileTransferException(RemoteFileFailure.Unsupported)
        }
        if (sender == null) throw RemoteFileTransferException(RemoteFileFailure.ConnectionLost)
        if (!root.isKnown || !RemoteFileNaming.isValidPath(path)) {
            throw RemoteFileTransferException(RemoteFileFailure.NotFound)
        }
        val id = UUID.randomUUID()
        // Captured now so a request sent after a link change can be told apart from this one.
        val epoch = linkEpoch
        val deferred = CompletableDeferred<RemoteFileListing>()
        // The waiter is registered before the request is launched, so even an immediate reply
        // finds it.
        listWaiters[id] = deferred
        // The launch runs only once this coroutine suspends in await, because the lane allows one
        // task at a time.
        scope.launch { sendListRequest(id, root, path, epoch) }
        val listing = withTimeoutOrNull(listTimeoutMillis) { deferred.await() }
        if (listing != null) return@withContext listing
        // The deadline may pass just as the listing arrives; a completed deferred still delivers it.
        if (!deferred.isCompleted) {
            listWaiters.remove(id)
            throw RemoteFileTransferException(RemoteFileFailure.Timeout)
        }
        deferred.await()
    }

    /** Cancels a transfer on the engine's scope. */
    override fun cancel(id: UUID) {
        // Non-suspending, so the work is handed to the serial lane.
        scope.launch { cancelNow(id) }
    }

    private fun cancelNow(id: UUID) {
        val out = outgoing[id]
        val inc = incoming[id]
        when {
            out != null && !out.item.state.isTerminal -> {
                // Only a transfer that has left Queued or WaitingForConnection sends a Cancel to
                // the peer.
                val wasStarted = out.item.state != RemoteFileTransferState.Queued &&
                    out.item.state != RemoteFileTransferState.WaitingForConnection
                out.cancelRequested = true
                out.runToken = null
                out.item = out.item.copy(state = RemoteFileTransferState.Cancelled)
                if (wasStarted && sender != null) fireAndForget(RemoteFileMessage.Cancel(id))
                resolveReply(id, Reply.Cancelled)
                finishOutgoing(id, "cancelled")
            }
            inc != null && !inc.item.state.isTerminal -> {
                closeOutput(inc)
                inc.item = inc.item.copy(state = RemoteFileTransferState.Cancelled)
                // Unlike close, a cancel removes the partial file for both roles.
                removePartial(id)
                if (sender != null) fireAndForget(RemoteFileMessage.Cancel(id))
                emitDiagnostic(inc, "cancelled")
            }
        }
        // Listeners are notified even when the id was unknown or already terminal.
        notifyChange()
    }

}
