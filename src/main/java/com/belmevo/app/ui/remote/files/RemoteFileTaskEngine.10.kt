package com.belmevo.app.ui.remote.files

import java.util.UUID

class RemoteFileTaskEngine : RemoteFileEndpoint {
    private var sender: RemoteFileSender? = null
    private var version: RemoteFileTransferProtocolVersion? = null
    private val taskTable = HashMap<UUID, RemoteFileTask>()
    private val meters = HashMap<UUID, RemoteFileSpeedMeter>()

    // ---- Task running ----

    private suspend fun runTask(id: UUID) {
        if (version == RemoteFileTransferProtocolVersion.V1) {
            runLegacyTask(id)
            return
        }
        val initial = taskTable[id] ?: return
        if (initial.state != RemoteFileTaskState.Waiting) return

        // Plan the files when the task was submitted without them.
        if (initial.files.isEmpty()) {
            val scanning = initial.copy(state = RemoteFileTaskState.Scanning)
            taskTable[id] = scanning
            notifyChange()
            plan(scanning).onFailure { error ->
                val live = taskTable[id] ?: return
                if (live.state != RemoteFileTaskState.Scanning) return
                taskTable[id] = live.copy(
                    state = RemoteFileTaskState.Failed(RemoteFileTransferEngine.failure(error), null),
                    failedFileCount = maxOf(1, live.failedFileCount),
                )
                notifyChange()
                return
            }.onSuccess { (name, files) ->
                val live = taskTable[id] ?: return
                if (live.state != RemoteFileTaskState.Scanning) return
                val planned = live.copy(name = name, files = files)
                taskTable[id] = recount(planned)
            }
        }

        val task = taskTable[id] ?: return
        // After a successful plan the state is still Scanning, so both Waiting and Scanning may
        // move on to Transferring.
        if (task.state != RemoteFileTaskState.Waiting && task.state != RemoteFileTaskState.Scanning) return
        taskTable[id] = task.copy(state = RemoteFileTaskState.Transferring)
        meters[id] = RemoteFileSpeedMeter()
        notifyChange()
        startTicker()

        var index = 0
        while (true) {
            // Re-read on every pass because each transfer suspends and the task can change in the
            // meantime; a pause, cancel or lost sender stops the loop.
            val current = taskTable[id] ?: return
            if (index >= current.files.size) break
            if (current.state != RemoteFileTaskState.Transferring || sender == null) return
            val file = current.files[index]
            // Rows that are already finished, skipped or failed are passed over, so a resumed task
            // continues at its first pending file.
            if (file.state != RemoteFileTaskFileState.Pending) {
                index++
                continue
            }

            taskTable[id] = current.copy(currentFileId = file.id)
            val outcome = if (current.direction == RemoteFileTaskDirection.Upload) {
                uploadFile(id, index)
            } else {
                downloadFile(id, index)
            }
            val updated = taskTable[id] ?: return
            // The file list may have shrunk during the transfer; the stale index is not applied.
            if (index >= updated.files.size) return
            val files = updated.files.toMutableList()
            when (outcome) {
                // An interruption leaves the task state as it is.
                FileOutcome.Interrupted -> return
                FileOutcome.Cancelled, FileOutcome.Paused -> {
                    val state = if (outcome == FileOutcome.Cancelled) RemoteFileTaskState.Cancelled else RemoteFileTaskState.Paused
                    val live = taskTable[id] ?: return
                    // Only a task still Transferring is moved to Paused or Cancelled, so a state
                    // set elsewhere in the meantime is kept.
                    if (live.state == RemoteFileTaskState.Transferring) {
                        taskTable[id] = live.copy(state = state, speed = 0.0, eta = null)
                        meters[id]?.reset()
                        notifyChange()
                    }
                    return
                }
                is FileOutcome.Done -> {
                    files[index] = files[index].copy(
                        transferred = files[index].size,
                        state = RemoteFileTaskFileState.Done,
                    )
                    val savedName = outcome.savedName
                    var task = updated
                    // A download of one top-level file takes the name and local URI it was saved
                    // under.
                    if (updated.direction == RemoteFileTaskDirection.Download &&
                        files[index].rel.size == 1 && !files[index].isDirectory
                    ) {
                        task = task.copy(name = savedName, localUri = outcome.localUri)
                    }
                    if (updated.direction == RemoteFileTaskDirection.Upload && !updated.isDirectory) {
                        task = task.copy(name = savedName)
                    }
                    // Overwrite was requested but the file was saved under another name: remember that name.
                    if (updated.direction == RemoteFileTaskDirection.Download &&
                        !files[index].isDirectory && innerConflict(updated, files[index]) == RemoteFileConflictStrategy.Overwrite
                    ) {
                        val requested = files[index].rel.last()
                        if (savedName != requested) {
                            task = task.copy(notOverwrittenNames = task.notOverwrittenNames + savedName)
                        }
                    }
                    taskTable[id] = recount(task.copy(files = files))
                    notifyChange()
                }
                FileOutcome.Skipped -> {
                    files[index] = files[index].copy(state = RemoteFileTaskFileState.Skipped)
                    taskTable[id] = recount(updated.copy(files = files))
                    notifyChange()
                }
                is FileOutcome.Failed -> {
                    files[index] = files[index].copy(
                        state = RemoteFileTaskFileState.Failed(outcome.reason, null),
                    )
                    taskTable[id] = recount(updated.copy(files = files))
                    notifyChange()
                }
            }
            index++
        }

        val end = taskTable[id] ?: return
        if (end.state != RemoteFileTaskState.Transferring) return
        // The first failed row's reason becomes the task's failure; skipped rows alone still end
        // as Done.
        val terminal = end.files.firstNotNullOfOrNull { (it.state as? RemoteFileTaskFileState.Failed)?.reason }
        taskTable[id] = end.copy(
            state = if (terminal != null) RemoteFileTaskState.Failed(terminal, null) else RemoteFileTaskState.Done,
            speed = 0.0,
            eta = null,
        )
        notifyChange()
        // Report the end of the task only when at least one file finished or failed.
        if (end.doneFileCount + end.failedFileCount > 0) {
            // Uploads report their destination; downloads report the folder that holds the source.
            val relayUrl = if (end.direction == RemoteFileTaskDirection.Upload) end.destinationPath
            else RemoteFilePath.parent(end.sourcePath)
            fireAndForget(
                RemoteFileMessage.TaskEnd(
                    RemoteFileTaskEnd(
                        taskId = id,
                        direction = end.direction.hostDirection,
                        succeeded = end.doneFileCount,
                        failed = end.failedFileCount,
                        topName = RemoteFileNaming.truncated(end.name, 255),
                        fileCount = end.fileCount,
                        url = relayUrl,
                    )
                )
            )
        }
    }

    /** Rollup over non-directory rows for bytes and the done and skipped counts; failures are counted over all rows. */
    private fun recount(task: RemoteFileTask): RemoteFileTask {
        // An empty list returns the task unchanged, so earlier counts such as a planning failure
        // are kept.
        if (task.files.isEmpty()) return task
        val rows = task.files.filter { !it.isDirectory }
        val total = rows.sumOf { it.size }
        val transferred = rows.sumOf {
            // Progress is capped at the file size: 120 bytes reported for a 100-byte file counts
            // as 100.
            if (it.state == RemoteFileTaskFileState.Done) it.size else minOf(it.transferred, it.size)
        }
        return task.copy(
            totalSize = total,
            transferredSize = transferred,
            fileCount = rows.size,
            doneFileCount = rows.count { it.state == RemoteFileTaskFileState.Done },
            failedFileCount = task.files.count { it.state is RemoteFileTaskFileState.Failed },
            skippedFileCount = rows.count { it.state == RemoteFileTaskFileState.Skipped },
        )
    }
}
