package com.belmevo.app.ui.remote.files

import java.util.HashMap
import java.util.UUID
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel

class RemoteFileTaskEngine : RemoteFileEndpoint {
    private class Waiter(val reply: CompletableDeferred<Reply>, val timeoutMillis: Long) {
        /**
         * The deadline can be pushed forward later, so the original timeout is kept to recompute
         * it.
         */
        var deadline = nowMillis() + timeoutMillis
    }

    private val legacy: RemoteFileTransferEngine
    private val scope: CoroutineScope

    private val inbox: Channel<Inbound>
    private val outbox: Channel<Pair<RemoteFileMessage, Long>>
    private val taskTable = HashMap<UUID, RemoteFileTask>()
    /**
     * Keeps task ids in insertion order, which the HashMap does not preserve.
     */
    private val order = mutableListOf<UUID>()
    private val waiters = HashMap<UUID, Waiter>()
    private val incoming = HashMap<UUID, Incoming>()
    private val opWaiters = HashMap<UUID, CompletableDeferred<OpReply>>()
    private var closed = false
    private var ticker: Job? = null

    var version: RemoteFileTransferProtocolVersion? = null

    private fun failLegacyTasks() {
        for (id in order) {
            val task = taskTable[id] ?: continue
            if (task.state.isTerminal) continue
            taskTable[id] = legacyConnectionLost(task)
            // The task is already marked failed; only tasks with a legacy transfer id also need it
            // cancelled and dismissed there.
            val legacyID = task.legacyTransferId ?: continue
            legacy.cancel(legacyID)
            legacy.dismiss(legacyID)
        }
    }

    // Marks a legacy task as failed by a lost connection, counting one failed file and clearing its speed and ETA.
    private fun legacyConnectionLost(task: RemoteFileTask): RemoteFileTask =
        task.copy(
            state = RemoteFileTaskState.Failed(RemoteFileFailure.ConnectionLost),
            failedFiles = 1,
            speedBytesPerSecond = 0.0,
            etaSeconds = null,
        )

    fun suspendTasks() {
        // State changes go through the inbox; once close has closed it, trySend fails and the
        // request is dropped.
        inbox.trySend(Inbound.Suspend)
    }

    fun close() {
        inbox.trySend(Inbound.Close)
    }

    private fun suspendNow() {
        if (closed) return
        detachNow()
        for (id in order) {
            val task = taskTable[id] ?: continue
            if (!task.state.isTerminal) taskTable[id] = task.copy(state = RemoteFileTaskState.Paused)
        }
        notifyChange()
    }

    private fun closeNow() {
        if (closed) return
        // Pauses the tasks before setting closed, because suspendNow does nothing once closed is
        // true.
        suspendNow()
        closed = true
        legacy.close()
        inbox.close()
        outbox.close()
        ticker?.cancel()
        scope.cancel()
    }

    private suspend fun process(data: ByteArray) {
        if (closed) return
        // V1 sessions send raw bytes to the legacy engine with no frame decoding.
        if (version == RemoteFileTransferProtocolVersion.V1) {
            legacy.receive(data)
            return
        }
        // Frames that fail to decode are dropped without a reply.
        val frame = try { RemoteFileFrameCodec.decode(data) } catch (_: Exception) { return }
        when (frame) {
            is RemoteFileFrame.Message -> handle(frame.message)
            is RemoteFileFrame.Chunk -> receiveChunk(frame.id, frame.offset, frame.payload)
        }
    }

    private suspend fun handle(message: RemoteFileMessage) {
        when (message) {
            is RemoteFileMessage.Accept -> resolveReply(message.id, Reply.Accepted(message.offset))
            is RemoteFileMessage.Reject -> resolveReply(message.id, Reply.Rejected(message.reason))
            is RemoteFileMessage.Skipped -> resolveReply(message.id, Reply.Skipped)
            is RemoteFileMessage.Done -> resolveReply(message.id, Reply.Done(message.savedName))
            is RemoteFileMessage.Put -> resolveReply(message.put.id, Reply.PutReply(message.put))
            is RemoteFileMessage.Eof -> finishIncoming(message.id, message.sha256)
            is RemoteFileMessage.Pause -> {
                // Pause closes the incoming stream but keeps the partial data, unlike Cancel.
                incoming.remove(message.id)?.close()
                resolveReply(message.id, Reply.Paused)
            }
            is RemoteFileMessage.Cancel -> {
                incoming.remove(message.id)?.close()
                removePartial(message.id)
                resolveReply(message.id, Reply.Cancelled)
            }
            is RemoteFileMessage.Failed -> {
                // Partial data is removed only when an incoming transfer with this id exists,
                // while Cancel removes it unconditionally.
                incoming.remove(message.id)?.let { item ->
                    item.close()
                    removePartial(message.id)
                }
                resolveReply(message.id, Reply.Failed(message.reason))
            }
            is RemoteFileMessage.Hashing -> {
                // The peer is still hashing: extend the reply deadline and record the activity.
                waiters[message.id]?.let { it.deadline = nowMillis() + it.timeoutMillis }
                incoming[message.id]?.let { it.progressMark++ }
            }
            is RemoteFileMessage.LsResult -> opWaiters.remove(message.requestId)?.complete(OpReply.Page(RemoteFilePage(message.path, message.entries, message.offset, message.total)))
            is RemoteFileMessage.OpDone -> opWaiters.remove(message.requestId)?.complete(OpReply.OpDone(message.name))
            is RemoteFileMessage.ExistsResult -> opWaiters.remove(message.requestId)?.complete(OpReply.Existing(message.existing))
            is RemoteFileMessage.ScanResult -> opWaiters.remove(message.requestId)?.complete(OpReply.ScanPage(RemoteFileScanPage(message.items, message.offset, message.total)))
            is RemoteFileMessage.OpFailed -> opWaiters.remove(message.requestId)?.completeExceptionally(RemoteFileOperationException(message.reason, (message.failedNames ?: emptyList())))
            else -> Unit
        }
    }

}
