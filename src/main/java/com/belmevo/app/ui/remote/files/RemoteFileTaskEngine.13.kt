package com.belmevo.app.ui.remote.files

import java.util.UUID
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext

internal class RemoteFileTaskEngine(
    private val downloads: RemoteFileDownloadTarget,
    private val config: RemoteFileTaskEngineConfig,
    private val scope: CoroutineScope,
    private val blocking: CoroutineDispatcher,
) : RemoteFileEndpoint {
    private val taskTable = HashMap<UUID, RemoteFileTask>()
    private val runs = HashMap<UUID, Long>()
    private val earlyReplies = HashMap<UUID, Reply>()
    private val incoming = HashMap<UUID, Incoming>()
    private var linkEpoch = 0L
    private var runCounter = 0L

    private enum class SendOutcome {
        Sent,
        LinkLost,
    }

    private suspend fun downloadFile(taskId: UUID, index: Int): FileOutcome {
        val task = taskTable[taskId] ?: return FileOutcome.Interrupted
        val file = task.files[index]
        val strategy = innerConflict(task, file)
        // Directories are created locally with no Get exchange.
        if (file.isDirectory) {
            val made = withContext(blocking) {
                runCatching { downloads.makeDirectory(file.rel) }
            }
            val error = made.exceptionOrNull()
            return if (error != null) FileOutcome.Failed(RemoteFileTransferEngine.failure(error)) else FileOutcome.Done(file.rel.last(), null)
        }
        val run = runCounter + 1
        runCounter = run
        // Record this attempt's run number so owns() rejects replies once a newer attempt for the
        // same file starts.
        runs[file.id] = run
        // Drop any reply left over from an earlier attempt so awaitReply only sees the answer to
        // this Get.
        earlyReplies.remove(file.id)
        try {
            // Captured before sending so a link drop during preparation shows up as a mismatch
            // with linkEpoch.
            val epoch = linkEpoch
            if (sendFileMessage(RemoteFileMessage.Get(file.id, taskId, file.sourcePath), epoch) != SendOutcome.Sent) {
                return FileOutcome.Interrupted
            }
            val reply = awaitReply(file.id, config.replyTimeoutMillis)
            val put = (reply as? Reply.PutReply)?.put ?: return mapVerdict(reply, file.id, run)
            if (!owns(file.id, run)) return FileOutcome.Interrupted
            if (put.size != file.size || put.modifiedMs != file.modifiedMs) {
                // Bytes already written belong to a different remote version, so the partial copy
                // is discarded rather than resumed.
                if (file.transferred > 0) {
                    fireAndForget(RemoteFileMessage.Cancel(file.id))
                    withContext(blocking) { removePartial(file.id) }
                    return FileOutcome.Failed(RemoteFileFailure.notResumable)
                }
                // Nothing received yet, so adopt the remote size and time and drop the now-stale
                // fingerprint and hash.
                updateFile(taskId, index) {
                    it.copy(size = put.size, fingerprint = null, hash = null, modifiedMs = put.modifiedMs)
                }
            }
            val effective = RemoteFilePut(file.id, taskId, null, file.rel, false, put.size, put.modifiedMs, strategy)
            val preparedResult = withHashingKeepalive(
                file.id.takeIf { withContext(blocking) { metaFile(file.id).isFile } },
                epoch,
            ) {
                prepareIncoming(effective, taskId)
            }
            // An accepted record that is now stale never reaches incoming, so it must be closed
            // here.
            if (!owns(file.id, run) || epoch != linkEpoch) {
                (preparedResult as? Prepared.Accepted)?.record?.close()
                return FileOutcome.Interrupted
            }
            when (preparedResult) {
                Prepared.Skipped -> {
                    fireAndForget(RemoteFileMessage.Skipped(file.id))
                    return FileOutcome.Skipped
                }
                is Prepared.Rejected -> {
                    fireAndForget(RemoteFileMessage.Reject(file.id, preparedResult.reason))
                    return FileOutcome.Failed(preparedResult.reason)
                }
                is Prepared.Accepted -> {
                    val record = preparedResult.record
                    incoming[file.id] = record
                    addProgress(taskId, file.id, record.expected)
                    fireAndForget(RemoteFileMessage.Accept(file.id, record.expected))
                    var mark = incoming[file.id]?.progressMark ?: 0L
                    var result: Reply
                    // Keep waiting past a stall timeout as long as the transfer is still making progress.
                    while (true) {
                        result = awaitReply(file.id, config.stallTimeoutMillis)
                        if (result != Reply.Timeout) break
                        val latest = incoming[file.id]
                        if (latest != null && latest.progressMark != mark && owns(file.id, run)) {
                            mark = latest.progressMark
                        } else {
                            // Close and send Pause only if this path still holds the record.
                            incoming.remove(file.id)?.let {
                                it.close()
                                fireAndForget(RemoteFileMessage.Pause(file.id))
                            }
                            break
                        }
                    }
                    return mapVerdict(result, file.id, run)
                }
            }
        } finally {
            // Clear the run marker only if no newer attempt for this file has replaced it since.
            if (runs[file.id] == run) runs.remove(file.id)
        }
    }

}
