package com.belmevo.app.ui.remote.files

import java.util.UUID
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class RemoteFileTransferEngine(
    private val role: RemoteFileTransferRole,
    private val protocol: RemoteFileTransferProtocol = RemoteFileTransferProtocol.default,
    parentJob: Job,
    private val onItemsChanged: (List<RemoteFileTransferItem>) -> Unit,
    private val onDiagnostic: (RemoteFileDiagnosticEvent) -> Unit = {},
) : RemoteFileEndpoint {

    // Outcome a waiting send receives from the peer. It is delivered through Outgoing.reply, or
    // parked in earlyReplies when it arrives before anyone awaits it.
    private sealed interface Reply {
        data class Accepted(val offset: Long) : Reply
        data object Cancelled : Reply
        data class Rejected(val reason: RemoteFileFailure) : Reply
        data class Done(val savedName: String) : Reply
        data class Failed(val reason: RemoteFileFailure) : Reply
    }

    // Identifies one send attempt. Clearing an Outgoing's runToken detaches whichever attempt is
    // still running.
    private data class Run(
        val epoch: Long,
        val job: Job,
        val guard: String,
    )

    private data class Outgoing(
        val source: TransferSource,
        var item: RemoteFileTransferItem,
        val direction: com.belmevo.app.ui.atoms.RemoteFileTransferDirection,
        val remoteRoot: String,
        val remotePath: List<String>,
        val folderId: UUID?,
        val removeAfterTransfer: Boolean,
        var sha256: String? = null,
        var reply: CompletableDeferred<Reply>? = null,
        var cancelRequested: Boolean = false,
        var runToken: Run? = null,
    )

    private data class Incoming(
        val input: TransferInput?,
        var item: RemoteFileTransferItem,
        val replyId: UUID?,
        val localUri: String,
        val partialPath: String,
        var destination: TransferDestination? = null,
        var offset: Long = 0,
        var expectedSha: String? = null,
        var lastProgress: Long = 0,
        val fetch: IncomingFetch? = null,
    )

    private data class IncomingFetch(
        val root: String,
        val path: List<String>,
    )

    // Every public entry point hops onto this scope, so the plain maps and flags below are only
    // touched from the main thread. Cancelling parentJob stops all launched work.
    private val scope = CoroutineScope(parentJob + Dispatchers.Main.immediate)
    private var pumpScheduled = false
    private var closed = false
    private var linkEpoch = 0L
    private val order = mutableListOf<UUID>()
    private val outgoing = hashMapOf<UUID, Outgoing>()
    private val incoming = hashMapOf<UUID, Incoming>()
    private val earlyReplies = hashMapOf<UUID, Reply>()
    private val listWaiters = hashMapOf<UUID, CompletableDeferred<RemoteFileListing>>()
    private var sender: RemoteFileSender? = null

    // Retry keeps the same id; a missing or unreadable source fails with notFound.
    fun retry(id: UUID) {
        scope.launch {
            if (closed) return@launch
            val locallySourced = outgoing[id]
            val remoteSourced = incoming[id]
            if (locallySourced != null && locallySourced.item.state.isRetryable()) {
                if (!locallySourced.source.isFile || !locallySourced.source.canRead()) {
                    locallySourced.item = locallySourced.item.copy(
                        state = RemoteFileTransferState.Failed(RemoteFileFailure.notFound),
                    )
                    notifyChange()
                    return@launch
                }
                if (locallySourced.item.state ==
                    RemoteFileTransferState.Failed(RemoteFileFailure.hashMismatch)
                ) {
                    // A hash mismatch means the stored digest no longer matches the file, so it is
                    // dropped and recomputed on the next run.
                    locallySourced.sha256 = null
                }
                locallySourced.cancelRequested = false
                // Detaches any attempt still running from the previous try, so it cannot update
                // this item.
                locallySourced.runToken = null
                locallySourced.item = locallySourced.item.copy(
                    bytesTransferred = 0L,
                    state = if (sender == null) RemoteFileTransferState.WaitingForConnection
                    else RemoteFileTransferState.Queued,
                )
                // Drops a reply left over from the previous attempt, which would otherwise resolve
                // the new one immediately.
                earlyReplies.remove(id)
                notifyChange()
                schedulePump()
            } else if (remoteSourced?.fetch != null && remoteSourced.item.state.isRetryable()) {
                remoteSourced.item = remoteSourced.item.copy(
                    bytesTransferred = 0L,
                    state = if (sender == null) RemoteFileTransferState.WaitingForConnection
                    else RemoteFileTransferState.Preparing,
                    localUri = null,
                    savedName = null,
                )
                notifyChange()
                // Without a sender the item waits in WaitingForConnection; the request is tagged
                // with the current link epoch.
                if (sender != null) requestFetch(id, linkEpoch)
            }
        }
    }

    // Removes a finished transfer from the timeline; a running transfer is left alone.
    fun dismiss(id: UUID) {
        scope.launch { dismissNow(id) }
    }

    private fun dismissNow(id: UUID): Boolean {
        val locallySourced = outgoing[id]
        val remoteSourced = incoming[id]
        if (locallySourced != null) {
            // Returns false and keeps the item while it is still running, so a late dismiss does
            // not orphan a live transfer.
            if (!locallySourced.item.state.isTerminal()) return false
            // The source file is deleted only once the transfer is terminal and the item is being
            // dismissed.
            if (locallySourced.removeAfterTransfer) locallySourced.source.delete()
            outgoing.remove(id)
        } else if (remoteSourced != null) {
            if (!remoteSourced.item.state.isTerminal()) return false
            incoming.remove(id)
        } else return false
        order.remove(id)
        notifyChange()
        return true
    }

    // Frames that fail to decode are dropped.
    private suspend fun process(data: ByteArray) {
        if (closed) return
        // A malformed frame is ignored rather than closing the link, so one bad frame cannot end
        // other transfers.
        val frame = try {
            RemoteFileFrameCodec.decode(data)
        } catch (e: Exception) {
            return
        }
        when (frame) {
            is RemoteFileFrame.Message -> handle(frame.message)
            is RemoteFileFrame.Chunk -> receiveChunk(frame.id, frame.offset, frame.payload)
        }
    }

    private suspend fun handle(message: RemoteFileMessage) {
        when (message) {
            is RemoteFileMessage.Offer -> handleOffer(
                id = message.id,
                name = message.name,
                size = message.size,
                sha256 = message.sha256,
            )
            is RemoteFileMessage.Accept -> resolveReply(message.id, Reply.Accepted(message.offset))
            is RemoteFileMessage.Reject -> {
                // A reject for an id we fetched fails our receiving side. The peer sent the
                // reject, so it is not notified back.
                if (incoming[message.id]?.fetch != null) {
                    failIncoming(message.id, message.reason, notifyPeer = false)
                } else {
                    resolveReply(message.id, Reply.Rejected(message.reason))
                }
            }
            is RemoteFileMessage.Done -> resolveReply(message.id, Reply.Done(message.savedName))
            is RemoteFileMessage.Failed -> {
                // When the id exists on both sides, the incoming transfer takes precedence.
                if (incoming[message.id] != null) failIncoming(message.id, message.reason, notifyPeer = false)
                else resolveReply(message.id, Reply.Failed(message.reason))
            }
            is RemoteFileMessage.Cancel -> {
                val partial = incoming[message.id]
                val send = outgoing[message.id]
                // Cancel for an already terminal transfer is ignored, so a duplicate cancel is
                // harmless.
                if (partial != null && !partial.item.state.isTerminal()) {
                    closeOutput(partial)
                    partial.item = partial.item.copy(state = RemoteFileTransferState.Cancelled)
                    removePartial(message.id)
                    emitDiagnostic(partial, "peer_cancelled")
                    notifyChange()
                } else if (send != null && !send.item.state.isTerminal()) {
                    // Marks the send cancelled and detaches its run before waking the awaiting
                    // send with Cancelled, so the woken code sees the cancellation.
                    send.cancelRequested = true
                    send.runToken = null
                    send.item = send.item.copy(state = RemoteFileTransferState.Cancelled)
                    resolveReply(message.id, Reply.Cancelled)
                    finishOutgoing(message.id, "peer_cancelled")
                    notifyChange()
                }
            }
            is RemoteFileMessage.ListRequest -> serveList(message.requestId, message.root, message.path)
            is RemoteFileMessage.Listing -> listWaiters.remove(message.requestId)
                ?.complete(message.listing)
            is RemoteFileMessage.ListFailed -> listWaiters.remove(message.requestId)
                ?.completeExceptionally(RemoteFileTransferException(message.reason))
            is RemoteFileMessage.Fetch -> serveFetch(message.id, message.root, message.path)
            is RemoteFileMessage.Reveal -> if (
                role is RemoteFileTransferRole.Host &&
                incoming[message.id]?.item?.state == RemoteFileTransferState.Done
            ) {
                incoming[message.id]?.item?.localUri?.let { role.reveal(it) }
            }
        }
    }

}
