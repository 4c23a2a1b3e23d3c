package com.belmevo.app.ui.remote.files

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import java.util.HashMap
import java.util.UUID

class RemoteFileTaskEngine(
    config: RemoteFileTaskEngineConfig,
    private val blocking: CoroutineDispatcher,
) : RemoteFileEndpoint {
    internal val config: RemoteFileTaskEngineConfig = config

    // Read once per run and handed to every send that run makes.
    private var linkEpoch: Long = 0

    // Current run id per in-flight file. A run clears its entry on exit only while it still
    // owns it, so a newer run of the same file keeps its own entry.
    private var runCounter: Long = 0
    private val runs: HashMap<UUID, Long> = HashMap()

    private val taskTable: HashMap<UUID, RemoteFileTask> = HashMap()

    // Replies that arrived before anyone awaited them; a file's entry is dropped when it starts a new run.
    private val earlyReplies: HashMap<UUID, Reply> = HashMap()

    private enum class SendOutcome {
        Sent,
        LinkLost,
    }

    // region Upload

    /**
     * Uploads one file of a task under a fresh run: sends the put, waits for the peer's verdict,
     * streams the content once accepted, and releases the run on exit while it still owns it.
     */
    private suspend fun uploadFile(taskId: UUID, index: Int): FileOutcome {
        // A task no longer in the table ends its files as interrupted.
        val task = taskTable[taskId] ?: return FileOutcome.Interrupted
        var file = task.files[index]
        val run = ++runCounter
        runs[file.id] = run
        earlyReplies.remove(file.id)
        try {
            // Sends in this run carry the epoch read here, not a later one.
            val epoch = linkEpoch
            // An empty destination path is sent as null.
            val destination = task.destinationPath.ifEmpty { null }
            val strategy = innerConflict(task, file)
            if (file.isDirectory) {
                val put = RemoteFilePut(file.id, taskId, destination, file.rel, true, 0L, file.modifiedMs, strategy)
                if (sendFileMessage(RemoteFileMessage.Put(put), epoch) != SendOutcome.Sent) return FileOutcome.Interrupted
                return mapVerdict(awaitReply(file.id, config.replyTimeoutMillis), file.id, run)
            }

            val local = file.local ?: return FileOutcome.Failed(RemoteFileFailure.NotFound, null)
            val stat = withContext(blocking) { runCatching { local.stat() } }
            // Stat ran on the blocking dispatcher, so a newer run of this file may have taken over
            // meanwhile; a superseded run stops here.
            if (!owns(file.id, run)) return FileOutcome.Interrupted
            val current = stat.getOrElse { return FileOutcome.Failed(RemoteFileTransferEngine.failure(it), null) }

            // The source changed since it was listed: take its new size and time, unless part of it was already sent.
            if (current.size != file.size || current.modifiedMs != file.modifiedMs) {
                // Bytes already sent came from the old content, so the transfer cannot carry on;
                // the peer is told to cancel its side.
                if (file.transferred > 0L) {
                    fireAndForget(RemoteFileMessage.Cancel(file.id))
                    return FileOutcome.Failed(RemoteFileFailure.NotResumable, null)
                }
                file = file.copy(size = current.size, modifiedMs = current.modifiedMs)
                // A val snapshot, so the update lambda does not capture the mutable file.
                val updated = file
                updateFile(taskId, index) { updated }
            }

            val put = RemoteFilePut(file.id, taskId, destination, file.rel, false, file.size, file.modifiedMs, strategy)
            if (sendFileMessage(RemoteFileMessage.Put(put), epoch) != SendOutcome.Sent) return FileOutcome.Interrupted
            val reply = awaitReply(file.id, config.replyTimeoutMillis)
            if (reply !is Reply.Accepted) return mapVerdict(reply, file.id, run)

            // The peer may not resume past the end of the file.
            if (reply.offset > file.size) {
                fireAndForget(RemoteFileMessage.Failed(file.id, RemoteFileFailure.ProtocolError, null))
                return FileOutcome.Failed(RemoteFileFailure.ProtocolError, null)
            }
            val offset = reply.offset
            if (!owns(file.id, run)) return FileOutcome.Interrupted
            // The accepted offset counts as progress before any bytes are streamed.
            addProgress(taskId, file.id, offset)

            val fileId = file.id
            val streamed = streamFile(fileId, local, file.size, offset, run, epoch) { addProgress(taskId, fileId, it) }
            return when (streamed) {
                StreamOutcome.Interrupted -> FileOutcome.Interrupted
                is StreamOutcome.Answered -> mapVerdict(streamed.reply, fileId, run)
                is StreamOutcome.Failed -> {
                    fireAndForget(RemoteFileMessage.Failed(fileId, streamed.reason, null))
                    FileOutcome.Failed(streamed.reason, null)
                }
                // Every byte is out, so the verdict is awaited with the stall timeout rather than
                // the reply timeout.
                StreamOutcome.Sent -> mapVerdict(awaitReply(fileId, config.stallTimeoutMillis), fileId, run)
            }
        } finally {
            if (runs[file.id] == run) runs.remove(file.id)
        }
    }

    // endregion
}
