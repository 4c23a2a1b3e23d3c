package com.belmevo.app.ui.remote.files

import java.io.File
import java.io.RandomAccessFile
import java.util.Locale
import java.util.UUID
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

internal class RemoteFileTransferEngine(
    private val scope: CoroutineScope,
    private val storage: RemoteFileTransferStorage,
    private val onDiagnostic: (RemoteFileTransferDiagnostic) -> Unit,
    sessionId: String = RemoteFileTransferSettings.TEST_SESSION_ID,
) : RemoteFileEndpoint {
    // --- 共享状态 ----------------------------------------------------------
    private val order = mutableListOf<UUID>()
    private val outgoing = HashMap<UUID, Outgoing>()
    private val incoming = HashMap<UUID, Incoming>()
    private val mutableItems = MutableStateFlow<List<RemoteFileTransferItem>>(emptyList())
    private val waiters = HashMap<UUID, CompletableDeferred<Reply>>()
    private val earlyReplies = HashMap<UUID, Reply>()
    private val listWaiters = HashMap<UUID, CompletableDeferred<RemoteFileListing>>()
    private val outbox = Channel<Pair<RemoteFileMessage, Long>>(Channel.UNLIMITED)

    override val items: StateFlow<List<RemoteFileTransferItem>> = mutableItems.asStateFlow()

    override val usedPartialBytes: Long
        get() = storage.usedPartialBytes()

    private var closed = false
    private var sender: RemoteFileSender? = null
    private var linkEpoch = 0L
    private var lastProgressNotice = 0L

    private enum class SendOutcome { Sent, LinkLost }

    /**
     * A stale run, or one whose cancel was requested, may no longer change this transfer. This
     * keeps a worker from an older run from overwriting the state a newer run set.
     */
    private fun owns(id: UUID, run: Long): Boolean {
        val outgoing = outgoing[id] ?: return false
        return outgoing.runToken == run && !outgoing.cancelRequested
    }

    private fun completeOutgoing(id: UUID, savedName: String?, run: Long) {
        if (!owns(id, run)) return
        val outgoing = outgoing[id] ?: return
        if (outgoing.item.state.isTerminal) return
        outgoing.item =
            outgoing.item.copy(transferred = outgoing.item.size, state = RemoteFileTransferState.Done, outputName = savedName)
        finishOutgoing(id, "done")
        notifyChange()
    }

    /**
     * The next state depends on whether a sender exists: without one the transfer waits for a
     * connection, otherwise it goes back to the queue.
     */
    private fun pause(id: UUID, run: Long) {
        if (!owns(id, run)) return
        val outgoing = outgoing[id] ?: return
        if (outgoing.item.state.isTerminal) return
        outgoing.item =
            outgoing.item.copy(
                state =
                    if (sender == null) RemoteFileTransferState.WaitingForConnection else RemoteFileTransferState.Queued,
            )
        notifyChange()
    }

    private fun failOutgoing(id: UUID, reason: RemoteFileFailure, notifyPeer: Boolean, run: Long? = null) {
        if (run != null && !owns(id, run)) return
        val outgoing = outgoing[id] ?: return
        if (outgoing.item.state.isTerminal) return
        outgoing.item = outgoing.item.copy(state = RemoteFileTransferState.Failed(reason))
        if (notifyPeer) fireAndForget(RemoteFileMessage.Failed(id, reason))
        finishOutgoing(id, reason.value)
        notifyChange()
    }

    private fun finishOutgoing(id: UUID, outcome: String) {
        val outgoing = outgoing[id] ?: return
        // Clearing stashed replies keeps them from leaking into a later run of the same id.
        earlyReplies.remove(id)
        // The source is deleted only after a successful transfer; failed or cancelled ones keep
        // it.
        if (outgoing.removeAfterTransfer && outgoing.item.state is RemoteFileTransferState.Done) {
            outgoing.source.delete()
        }
        onDiagnostic(
            RemoteFileTransferDiagnostic(
                direction = RemoteFileTransferDirection.Outgoing,
                outcome = outcome,
                bytes = outgoing.item.transferred,
                resumedFromOffset = outgoing.resumedFrom,
                durationMillis = outgoing.startedAt?.let { now() - it } ?: 0,
            ),
        )
    }

    /**
     * Incoming files are closed here so a resumed run reopens them. Pending replies and listings
     * are released so no caller hangs on the dead link.
     */
    private fun pauseAll() {
        order.forEach { id ->
            outgoing[id]?.let { item ->
                if (!item.item.state.isTerminal) {
                    item.item =
                        item.item.copy(state = RemoteFileTransferState.WaitingForConnection)
                }
            }
            incoming[id]?.let { item ->
                if (!item.item.state.isTerminal) {
                    closeOutput(item)
                    item.item =
                        item.item.copy(state = RemoteFileTransferState.WaitingForConnection)
                }
            }
        }
        resolveAllWaiters(Reply.LinkLost)
        failListWaiters(RemoteFileFailure.ConnectionLost)
    }

    /**
     * A reply that arrived before anyone waited is returned at once. A second waiter for the same
     * id replaces the first, and the first is completed with Cancelled.
     */
    private suspend fun awaitReply(id: UUID, timeoutMillis: Long): Reply {
        earlyReplies.remove(id)?.let { return it }
        val deferred = CompletableDeferred<Reply>()
        waiters.put(id, deferred)?.complete(Reply.Cancelled)
        // The deferred can complete just as the timeout fires, so a late reply is still returned.
        // The waiter is removed only if it is still this call's own entry.
        return withTimeoutOrNull(timeoutMillis) { deferred.await() } ?: run {
            if (!deferred.isCompleted) {
                if (waiters[id] === deferred) {
                    waiters.remove(id)
                }
                Reply.Timeout
            } else {
                deferred.await()
            }
        }
    }

    /**
     * With no waiter, the reply is kept only while the outgoing transfer is still live, so replies
     * for finished or unknown ids are dropped.
     */
    private fun resolveReply(id: UUID, reply: Reply) {
        val waiter = waiters.remove(id)
        if (waiter != null) {
            waiter.complete(reply)

            return
        }
        val outgoingState = outgoing[id]?.item?.state
        if (outgoingState != null && !outgoingState.isTerminal) earlyReplies[id] = reply
    }

    /**
     * The map is copied and cleared before completing, so a waiter that resumes and registers
     * again is not wiped out.
     */
    private fun resolveAllWaiters(reply: Reply) {
        val drained = waiters.values.toList()
        waiters.clear()
        drained.forEach { it.complete(reply) }
    }

    private fun failListWaiter(requestId: UUID, reason: RemoteFileFailure) {
        listWaiters.remove(requestId)?.completeExceptionally(RemoteFileTransferException(reason))
    }

    private fun failListWaiters(reason: RemoteFileFailure) {
        val drained = listWaiters.values.toList()
        listWaiters.clear()
        drained.forEach { it.completeExceptionally(RemoteFileTransferException(reason)) }
    }

    private fun fireAndForget(message: RemoteFileMessage) {
        // 绑定代际：链路中断后旧控制消息不能进入下一条链路。
        outbox.trySend(message to linkEpoch)
    }

    private suspend fun sendFileMessage(message: RemoteFileMessage, epoch: Long): SendOutcome {
        val bytes =
            try {
                RemoteFileFrameCodec.encode(message)
            } catch (_: Exception) {
                return SendOutcome.LinkLost
            }
        return sendFrame(bytes, epoch)
    }

    /**
     * A false result means the sender is busy: retry every 4 ms until sent, the link changes, or
     * the engine closes. An exception ends the link.
     */
    private suspend fun sendFrame(bytes: ByteArray, epoch: Long): SendOutcome {
        while (true) {
            val current = sender
            if (closed || current == null || linkEpoch != epoch) return SendOutcome.LinkLost
            val sent =
                try {
                    current.send(bytes)
                } catch (_: Exception) {
                    break
                }
            if (sent) return SendOutcome.Sent
            delay(4)
        }
        // A cancelled caller throws here rather than tearing down a link that only this coroutine
        // gave up on.
        coroutineContext.ensureActive()
        // Detach only if no newer link has been attached since this send began.
        if (linkEpoch == epoch) detachNow()
        return SendOutcome.LinkLost
    }

    /**
     * List order follows order; an id found in neither map is skipped.
     */
    private fun snapshot(): List<RemoteFileTransferItem> = order.mapNotNull { outgoing[it]?.item ?: incoming[it]?.item }

    private fun notifyChange() {
        lastProgressNotice = now()
        mutableItems.value = snapshot()
    }

    private fun notifyProgress() {
        // 限制 UI 进度刷新频率：距上次通知不足 120 ms 时不刷新。
        if (now() - lastProgressNotice >= 120) notifyChange()
    }

    private fun emitDiagnostic(record: Incoming, outcome: String) {
        onDiagnostic(
            RemoteFileTransferDiagnostic(
                direction = RemoteFileTransferDirection.Incoming,
                outcome = outcome,
                bytes = record.item.transferred,
                resumedFromOffset = record.resumedFrom,
                durationMillis = record.startedAt?.let { now() - it } ?: 0,
            ),
        )
    }

    /**
     * Locale.ROOT keeps the file name the same whatever the device locale. The .part and .json
     * files share one stem.
     */
    private fun partialFile(id: UUID) = File(storage.partials, "${id.toString().uppercase(Locale.ROOT)}.part")

    private fun metaFile(id: UUID) = File(storage.partials, "${id.toString().uppercase(Locale.ROOT)}.json")

    private fun removePartial(id: UUID) {
        partialFile(id).delete()
        metaFile(id).delete()
    }

    private fun closeOutput(record: Incoming) {
        // Close errors are ignored; output is always cleared, so the next write opens a fresh
        // handle.
        runCatching { record.output?.close() }
        record.output = null
    }

    private data class Outgoing(
        var item: RemoteFileTransferItem,
        val source: RemoteFileTransferSource,
        val chunkSize: Int,
        val removeAfterTransfer: Boolean,
        var authorized: Boolean = false,
        var reader: DocumentChunkReader? = null,
        var runToken: Long? = null,
        var nextReadOffset: Long = 0L,
        var acknowledgedOffset: Long = 0L,
        var cancelRequested: Boolean = false,
        var resumedFrom: Long = 0L,
        var startedAt: Long? = null,
    )

    private data class Incoming(
        var item: RemoteFileTransferItem,
        val tempFile: File?,
        val chunkSize: Int,
        val portableCopiesCompatible: Boolean,
        var output: RandomAccessFile? = null,
        var tempCommitted: Boolean = false,
        var resumedFrom: Long = 0L,
        var startedAt: Long? = null,
    )

    private sealed interface Reply {
        data class NameConflict(val proposedName: String) : Reply

        data object Cancelled : Reply

        data object Timeout : Reply

        data object LinkLost : Reply
    }

    companion object {
        fun now(): Long = System.currentTimeMillis()
    }
}
