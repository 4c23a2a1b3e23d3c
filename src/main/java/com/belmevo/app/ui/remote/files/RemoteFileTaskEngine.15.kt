package com.belmevo.app.ui.remote.files

import java.util.UUID
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class RemoteFileTaskEngine(
    private val legacy: RemoteFileTransferEngine,
    private val config: RemoteFileTaskEngineConfig,
    private val blocking: CoroutineDispatcher,
    private val scope: CoroutineScope,
) : RemoteFileEndpoint {

    private val order = ArrayList<UUID>()
    private val taskTable = HashMap<UUID, RemoteFileTask>()
    private val mutableTasks = MutableStateFlow<List<RemoteFileTask>>(emptyList())

    private var ticker: Job? = null
    private var lastNotice = 0L
    private var closed = false

    private suspend fun runLegacyTask(id: UUID) {
        val task = taskTable[id] ?: return
        if (task.state != RemoteFileTaskState.Waiting) return
        // Leaving Waiting before the first suspension makes a second call for the same id return
        // at the state check.
        taskTable[id] = task.copy(state = RemoteFileTaskState.Scanning)
        notifyChange()
        // Reuse the legacy transfer of an earlier run while it is still alive.
        val existingTransfer = task.legacyTransferId
            ?.takeIf { takeover -> legacy.items.value.any { it.id == takeover && it.state !is RemoteFileTransferState.Failed && it.state != RemoteFileTransferState.Cancelled } }
        val engineTransfer = when {
            existingTransfer != null -> existingTransfer
            task.direction != RemoteFileTaskDirection.Upload -> {
                if (task.isDirectory) {
                    failLegacy(id, RemoteFileFailure.unsupported)
                    return
                }
                val location = legacyLocation(task.sourcePath)?.takeIf { it.second.isNotEmpty() }
                location?.let { (root, path) ->
                    legacy.fetch(root, path, task.totalBytes)
                }
            }
            else -> {
                val local = task.localSource
                when {
                    local == null -> null
                    local.isDirectory -> {
                        failLegacy(id, RemoteFileFailure.unsupported)
                        return
                    }
                    // 2_147_483_648 bytes is 2^31, so a file of exactly 2 GiB is still sent and
                    // only larger ones fail as tooLarge.
                    local.size > 2_147_483_648L -> {
                        failLegacy(id, RemoteFileFailure.tooLarge)
                        return
                    }
                    else -> {
                        val source = withContext(blocking) { toTransferSource(local) }
                            .getOrNull()
                        source?.let { legacy.send(listOf(it)).firstOrNull() }
                    }
                }
            }
        }
        // Every null outcome ends as notFound: no local source, no remote location or an empty
        // path, a failed conversion, or an empty send result.
        val transferId = engineTransfer ?: run {
            failLegacy(id, RemoteFileFailure.notFound)
            return
        }
        // The task was removed or finished while the transfer was being set up.
        val latest = taskTable[id]
        if (latest == null || latest.state.isTerminal) {
            legacy.cancel(transferId)
            legacy.dismiss(transferId)
            return
        }
        // Stored so a later run can resume this transfer through existingTransfer.
        taskTable[id]?.let { taskTable[id] = it.copy(legacyTransferId = transferId) }

        while (true) {
            val current = taskTable[id] ?: return
            // Pausing only stops polling; the transfer id stays on the task for reuse.
            if (current.state.isTerminal || current.state == RemoteFileTaskState.Paused) {
                return
            }
            val item = legacy.items.value.firstOrNull { it.id == transferId }
            // A transfer that vanished from the legacy list is reported as a lost connection.
            if (item == null) {
                taskTable[id] = legacyConnectionLost(current)
                notifyChange()
                return
            }
            val updated = current.copy(
                totalBytes = item.size,
                transferredBytes = item.transferred,
            )
            val state = item.state
            val next = when (state) {
                RemoteFileTransferState.Queued,
                RemoteFileTransferState.WaitingForConnection,
                -> updated.copy(state = RemoteFileTaskState.Waiting)
                // Once bytes have moved, Preparing shows as Transferring so the task's state does
                // not step back to Scanning.
                RemoteFileTransferState.Preparing ->
                    updated.copy(
                        state = if (item.transferred > 0) RemoteFileTaskState.Transferring
                        else RemoteFileTaskState.Scanning,
                    )
                RemoteFileTransferState.Transferring,
                RemoteFileTransferState.Verifying,
                -> updated.copy(state = RemoteFileTaskState.Transferring)
                RemoteFileTransferState.Cancelled -> updated.copy(state = RemoteFileTaskState.Cancelled)
                is RemoteFileTransferState.Failed ->
                    updated.copy(
                        state = RemoteFileTaskState.Failed(state.reason),
                        failedFiles = 1,
                    )
                RemoteFileTransferState.Done ->
                    updated.copy(
                        name = item.savedName ?: updated.name,
                        state = RemoteFileTaskState.Done,
                        transferredBytes = item.size,
                        completedFiles = 1,
                        localUri = item.localUri,
                    )
            }
            taskTable[id] = next
            // Terminal states publish at once; other updates go through the throttle.
            if (next.state.isTerminal) {
                notifyChange()
                return
            }
            notifyProgress()
            delay(config.progressIntervalMillis)
        }
    }

    private fun failLegacy(
        id: UUID,
        reason: RemoteFileFailure,
    ) {
        taskTable[id]?.let {
            taskTable[id] = it.copy(state = RemoteFileTaskState.Failed(reason), failedFiles = 1)
        }
        notifyChange()
    }

    /**
     * Follows insertion order and drops ids no longer in the table.
     */
    private fun snapshot(): List<RemoteFileTask> = order.mapNotNull {
        taskTable[it]
    }
    private fun notifyChange() {
        refreshSpeeds()
        lastNotice = nowMillis()
        mutableTasks.value = snapshot()
    }

    private fun notifyProgress() {
        // With a 500 ms interval and the last publish at 1000, an update at 1400 is dropped and
        // one at 1500 goes out.
        if (nowMillis() - lastNotice >= config.progressIntervalMillis) {
            notifyChange()
        }
    }

    private fun startTicker() {
        // At most one ticker runs, and none after close or with no tasks.
        if (ticker?.isActive == true || closed || order.isEmpty()) return
        if (order.any { id -> taskTable[id]?.state == RemoteFileTaskState.Transferring }) {
            // Publish progress periodically while any task is transferring.
            ticker = scope.launch {
                // The loop ends once nothing is transferring, and a later startTicker call is
                // needed to resume it.
                while (
                    order.any { id ->
                        taskTable[id]?.state == RemoteFileTaskState.Transferring
                    }
                ) {
                    delay(config.progressIntervalMillis)
                    notifyChange()
                }
            }
        }
    }

    companion object {
        private fun nowMillis(): Long = System.currentTimeMillis()

    }
}
