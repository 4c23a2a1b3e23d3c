package com.belmevo.app.ui.remote.files

import java.util.UUID
import kotlin.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant

/**
 * File-task engine speaking the v2 protocol natively and the legacy protocol for old agents,
 * all behind [RemoteFileEndpoint].
 *
 * Every public method launches onto one [scope], so all changes to the task state happen there.
 */
class RemoteFileTaskEngine(
    storage: RemoteFileTransferStorage,
    private val scope: CoroutineScope,
    private val config: RemoteFileTaskEngineConfig,
    clock: () -> Instant = { Clock.System.now() },
    delayImpl: suspend (Duration) -> Unit = { delay(it) },
) : RemoteFileEndpoint {
    private var closed = false
    private var runCounter: Long = 0
    private var sender: RemoteFileSender? = null
    private var version: RemoteFileTransferProtocolVersion? = null

    // Task ids in display order.
    private val order = mutableListOf<UUID>()
    private val tasks = HashMap<UUID, RemoteFileTask>()
    private val runningTasks = HashMap<UUID, Long>()
    private val meters = HashMap<UUID, RemoteFileSpeedMeter>()

    private val runningFiles = HashMap<UUID, Long>()
    private val incoming = HashMap<UUID, Incoming>()

    private val legacy: RemoteFileTransferEngine =
        RemoteFileTransferEngine(storage = storage, scope = scope, clock = clock, delayImpl = delayImpl)

    fun resume(id: UUID) {
        scope.launch {
            resumeNow(id)
            notifyChange()
            schedule()
        }
    }

    private fun resumeNow(id: UUID) {
        val task = tasks[id] ?: return
        // Only a paused task can be resumed; it waits for the scheduler again.
        if (task.state == RemoteFileTaskState.Paused) {
            tasks[id] = task.copy(state = RemoteFileTaskState.Waiting)
        }
    }

    fun cancel(id: UUID) {
        scope.launch {
            cancelNow(id)
            notifyChange()
            schedule()
        }
    }

    private fun cancelNow(id: UUID) {
        val task = tasks[id] ?: return
        // Cancelling a finished, failed or cancelled task leaves it unchanged.
        if (task.state.isTerminal) return
        tasks[id] = task.copy(
            state = RemoteFileTaskState.Cancelled,
            bytesPerSecond = 0.0,
            estimatedRemaining = null,
        )
        val legacyId = task.legacyTransferId
        if (legacyId != null) {
            legacy.cancel(legacyId)
            // The legacy engine handles its own transfer, so the v2 interrupt is skipped.
            return
        }
        // A v2 task tells the agent to cancel the current file and drops its partial data.
        interruptCurrentFile(
            task = task,
            message = { RemoteFileMessage.Cancel(it) },
            reply = Reply.Cancelled,
            discardPartial = true,
        )
    }

    /** Repeats only the failed files of a failed task. */
    fun retry(id: UUID) {
        scope.launch {
            retryNow(id)
            notifyChange()
            schedule()
        }
    }

    private fun retryNow(id: UUID) {
        val task = tasks[id] ?: return
        if (task.state !is RemoteFileTaskState.Failed) return
        // Files that did not fail keep their state and bytes, so only failed files run again.
        val reset = task.files.map { file ->
            if (file.state is RemoteFileTaskFileState.Failed) {
                // A failed file restarts from scratch, without its partial data.
                removePartial(file.id)
                file.copy(transferredBytes = 0L, state = RemoteFileTaskFileState.Pending)
            } else {
                file
            }
        }
        val legacyId = task.legacyTransferId
        if (legacyId != null) {
            legacy.dismiss(legacyId)
        }
        tasks[id] = recount(
            task.copy(
                state = RemoteFileTaskState.Waiting,
                failedFileCount = if (reset.isEmpty()) 0 else task.failedFileCount,
                files = reset,
                error = null,
            ),
        )
    }

    fun remove(id: UUID) {
        scope.launch {
            removeNow(id)
            notifyChange()
        }
    }

    private fun removeNow(id: UUID) {
        val task = tasks[id] ?: return
        if (!task.state.isTerminal) return // active tasks cannot be removed
        // The legacy engine's record is dismissed before the task is forgotten here.
        tasks[id]?.legacyTransferId?.let { legacy.dismiss(it) }
        tasks.remove(id)
        meters.remove(id)
        order.remove(id)
    }

    /** Pauses every task. */
    fun pauseAll() {
        scope.launch {
            for (id in order.toList()) pauseNow(id)
            notifyChange()
        }
    }

    /** Resumes every paused task and retries every failed one. */
    fun startAll() {
        scope.launch {
            for (id in order.toList()) {
                val state = tasks[id]?.state
                when {
                    // Tasks in any other state are left alone.
                    state == RemoteFileTaskState.Paused -> resumeNow(id)
                    state is RemoteFileTaskState.Failed -> retryNow(id)
                    else -> Unit
                }
            }
            notifyChange()
            schedule()
        }
    }

    /** Cancels every task that has not finished yet. */
    fun cancelAll() {
        scope.launch {
            for (id in order.toList()) cancelNow(id)
            notifyChange()
            schedule()
        }
    }

    /** Removes every terminal task from the visible list. */
    fun clearFinished() {
        scope.launch {
            // removeNow drops ids from order, so iterating a copy avoids modifying the list while
            // walking it.
            for (id in order.toList()) removeNow(id)
            notifyChange()
        }
    }

    /**
     * Forgets the current file's open data transfer and, on a v2 connection, sends [message] when
     * a transfer was open or [discardPartial] is set. With [discardPartial] the partial data of a
     * download is deleted as well. The file's pending control reply is settled with [reply].
     */
    private fun interruptCurrentFile(
        task: RemoteFileTask,
        message: (UUID) -> RemoteFileMessage,
        reply: Reply,
        discardPartial: Boolean = false,
    ) {
        val fileId = task.currentFileId ?: return
        // Checked before the two removals below, which would otherwise erase whether a transfer
        // was open.
        val owedTransfer = runningFiles[fileId] != null || incoming[fileId] != null
        runningFiles.remove(fileId)
        incoming.remove(fileId)?.close()
        if (discardPartial && task.direction == RemoteFileTaskDirection.Download) {
            removePartial(fileId)
        }
        // Legacy connections never get this message; v2 gets it only when something is owed to the
        // agent.
        if (sender != null && version == RemoteFileTransferProtocolVersion.V2 && (owedTransfer || discardPartial)) {
            fireAndForget(message(fileId))
        }
        resolveReply(fileId, reply)
    }

    // MARK: Scheduling

    /** Starts waiting tasks up to the per-direction limit of running tasks. */
    private fun schedule() {
        // Until a sender and a protocol version are both set, tasks only change state and nothing
        // is started.
        if (closed) return
        if (sender == null) return
        if (version == null) return
        for (direction in RemoteFileTaskDirection.entries) {
            // A task counts against the limit while its run coroutine is registered or its state
            // is active, so a freshly launched run holds its slot before its state changes.
            var active = order.count { id ->
                tasks[id]?.direction == direction &&
                    (runningTasks[id] != null || tasks[id]?.state?.isActive == true)
            }
            // Iterates a snapshot so changes to order during the loop do not disturb it.
            for (id in order.toList()) {
                if (active >= config.maximumRunningTasksPerDirection) break
                val task = tasks[id] ?: continue
                if (task.direction != direction || task.state != RemoteFileTaskState.Waiting) continue
                if (runningTasks[id] != null) continue
                // Each run gets a unique increasing token, e.g. runs 1 and 2 of one task never
                // share a value.
                runCounter += 1
                val token = runCounter
                runningTasks[id] = token
                scope.launch {
                    try {
                        runTask(id)
                    } finally {
                        // Only the run that still owns the slot clears it, so a newer run of the
                        // same task that replaced the token is left in place.
                        if (runningTasks[id] == token) runningTasks.remove(id)
                        // A finished run frees a slot, so waiting tasks are reconsidered straight
                        // away.
                        schedule()
                    }
                }
                // The task just launched is counted at once, because its state may still read
                // Waiting.
                active++
            }
        }
        startTicker()
    }
}
