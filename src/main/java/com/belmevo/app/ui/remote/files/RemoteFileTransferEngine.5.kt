package com.belmevo.app.ui.remote.files

import java.util.UUID
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class RemoteFileTransferEngine private constructor(
    private val role: RemoteFileTransferRole,
    private val scope: CoroutineScope,
    private val blocking: CoroutineDispatcher,
    private val fetchTimeoutMillis: Long,
) : RemoteFileEndpoint {
    private val outgoing = HashMap<UUID, Outgoing>()
    /**
     * HashMap keeps no order, so this list fixes the order in which queued files are sent.
     */
    private val order = mutableListOf<UUID>()
    private val incoming = HashMap<UUID, Incoming>()
    private val earlyReplies = HashMap<UUID, Reply>()

    private var sender: RemoteFileSender? = null
    private var closed = false
    private var linkEpoch = 0L
    private var pumpJob: Job? = null

    /**
     * Fails an in-flight receive exactly once, deleting the partial file and, when asked, telling
     * the peer to stop. A transfer that already reached a terminal state is left untouched, so a
     * late failure can never overwrite a completion the user already saw.
     */
    private fun failIncoming(
        id: UUID,
        message: RemoteFileFailure,
        tellPeer: Boolean,
    ) {
        val record = incoming[id] ?: return
        if (record.item.state.isTerminal) return
        closeOutput(record)
        record.item = record.item.copy(state = RemoteFileTransferState.Failed(message))
        removePartial(id)
        if (tellPeer) fireAndForget(RemoteFileMessage.Failed(transferId = id, reason = message))
        emitDiagnostic(record, message.value)
        notifyChange()
    }

    /**
     * Asks the host for a file. Rather than wait forever for a reply that may never come, the
     * request expires and fails after [fetchTimeoutMillis].
     */
    private fun requestFetch(
        id: UUID,
        epoch: Long,
    ) {
        val record = incoming[id] ?: return
        val fetch = record.fetch ?: return
        record.item = record.item.copy(state = RemoteFileTransferState.Preparing)
        // A retry for the same id overwrites this, so the timer from an earlier request sees a
        // different epoch and does nothing.
        record.fetchEpoch = epoch
        fireAndForget(RemoteFileMessage.Fetch(fetchId = id, root = fetch.first, path = fetch.second))
        scope.launch {
            delay(fetchTimeoutMillis)
            val current = incoming[id] ?: return@launch
            if (current.fetchEpoch != epoch || linkEpoch != epoch || current.item.state != RemoteFileTransferState.Preparing) {
                // The link changed, or the request moved past preparing — nothing left to time out.
                return@launch
            }
            failIncoming(id, RemoteFileFailure.timeout, tellPeer = false)
        }
    }

    // -- Outgoing (host) ----------------------------------------------------

    /**
     * Browsing touches the host's disk, so it runs off the main thread, and the reply is sent
     * with the link epoch captured *before* the work started.
     */
    private fun serveList(
        requestId: UUID,
        root: String,
        path: List<String>,
    ) {
        val host = role as? RemoteFileTransferRole.Host
        val browser = host?.browser
        if (browser == null) {
            // Only a host with a browser can serve listings.
            fireAndForget(RemoteFileMessage.ListFailed(listId = requestId, reason = RemoteFileFailure.unsupported))
            return
        }
        val epoch = linkEpoch
        scope.launch {
            val reply = withContext(blocking) { reply(requestId, browser, root, path) }
            sendFileMessage(reply, epoch)
        }
    }

    private fun serveFetch(
        id: UUID,
        root: String,
        path: List<String>,
    ) {
        val host = role as? RemoteFileTransferRole.Host
        val browser = host?.browser
        if (browser == null) {
            fireAndForget(RemoteFileMessage.Reject(transferId = id, reason = RemoteFileFailure.unsupported))
            return
        }
        // A retry of a receive we already know about keeps its identity: the viewer has one row
        // per transfer, so a fresh one would orphan the first.
        outgoing[id]?.let { existing ->
            if (existing.item.state.isTerminal || existing.item.state == RemoteFileTransferState.WaitingForConnection) {
                // The retry starts over from zero bytes, not from where the previous run stopped.
                existing.item = existing.item.copy(sent = 0L, state = RemoteFileTransferState.Queued)
                existing.cancelRequested = false
                existing.runToken = null
                // Drops any reply buffered under this id for the previous run, so it cannot be
                // applied to the restarted one.
                earlyReplies.remove(id)
                notifyChange()
                schedulePump()
            }
            // A fetch for a transfer that is queued or still sending is ignored rather than
            // starting a second copy.
            return
        }
        val epoch = linkEpoch
        scope.launch {
            // A failed resolve turns into a Reject, sent with the epoch captured before the disk
            // work began.
            val file = withContext(blocking) { browser.resolve(root, path) }.getOrElse { cause ->
                sendFileMessage(
                    RemoteFileMessage.Reject(
                        transferId = id,
                        reason = failure(cause),
                    ),
                    epoch,
                )
                return@launch
            }
            // A closed engine, or a record created for this id meanwhile, drops the request.
            if (closed || outgoing[id] != null) return@launch
            val item = RemoteFileTransferItem(
                id = id,
                direction = RemoteFileTransferDirection.Outgoing,
                name = RemoteFileNaming.sanitized(path.last()),
                size = file.length(),
                sent = 0L,
                state = if (sender == null) RemoteFileTransferState.WaitingForConnection else RemoteFileTransferState.Queued,
            )
            outgoing[id] = Outgoing(item, file, false)
            order += id
            notifyChange()
            schedulePump()
        }
    }

    /** Starts the pump unless one is already running, the engine is closed or nobody can receive. */
    private fun schedulePump() {
        // At most one pump runs at a time, so sends never interleave.
        if (pumpJob != null || closed || sender == null) return
        pumpJob = scope.launch { pump() }
    }

    /**
     * Sends queued files strictly one at a time, in queue order, until none is left queued. If a
     * file was queued while the pump was finishing, it starts again.
     */
    private suspend fun pump() {
        // If the sender goes away mid-queue, the loop stops and the rest stay Queued until
        // schedulePump is called again.
        while (!closed && sender != null) {
            val next =
                order.firstOrNull { outgoing[it]?.item?.state == RemoteFileTransferState.Queued }
                    ?: break
            runOutgoing(next)
        }
        // Cleared before the re-check below, because schedulePump returns early while pumpJob is
        // set and would otherwise never start the next run.
        pumpJob = null
        if (!closed && sender != null && order.any { outgoing[it]?.item?.state == RemoteFileTransferState.Queued }) {
            schedulePump()
        }
    }
}
