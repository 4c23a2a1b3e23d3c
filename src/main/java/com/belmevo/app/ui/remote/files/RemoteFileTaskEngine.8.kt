package com.belmevo.app.ui.remote.files

import java.util.UUID
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class RemoteFileTaskEngine(
    downloads: RemoteFileDownloadTarget,
    config: RemoteFileTaskEngineConfig,
    private val serial: CoroutineDispatcher,
    private val scope: CoroutineScope,
) : RemoteFileEndpoint {
    private var closed = false
    private var linkEpoch = 0L
    private var sender: RemoteFileSender? = null
    private val downloads = downloads
    private val config = config
    private val order: MutableList<UUID> = ArrayList()
    private val taskTable = HashMap<UUID, RemoteFileTask>()
    private val meters = HashMap<UUID, RemoteFileSpeedMeter>()
    private val opWaiters = HashMap<UUID, CompletableDeferred<OpReply>>()
    override val tasks: StateFlow<List<RemoteFileTask>> = MutableStateFlow(emptyList())
    private val mutableCapabilities = MutableStateFlow<RemoteFileTransferCapabilities?>(null)

    private enum class SendOutcome {
        Sent,
        LinkLost,
    }

    private suspend fun request(detailed: Boolean = false, make: (UUID) -> RemoteFileMessage): OpReply {
        if (closed) throw RemoteFileTransferException(RemoteFileFailure.unsupported)
        if (sender == null) throw RemoteFileTransferException(RemoteFileFailure.connectionLost)
        val id = UUID.randomUUID()
        // The link epoch is captured now, so the send is tied to the link that was current when
        // the request was made.
        val epoch = linkEpoch
        val deferred = CompletableDeferred<OpReply>()
        // The waiter is registered before the send is launched, so a reply that arrives at once
        // still finds it.
        opWaiters[id] = deferred
        scope.launch {
            val outcome = sendFileMessage(message = make(id), epoch = epoch)
            if (outcome == SendOutcome.LinkLost) {
                opWaiters.remove(id)?.completeExceptionally(RemoteFileTransferException(RemoteFileFailure.connectionLost))
            }
        }
        try {
            // On timeout the waiter is removed before throwing, so the table does not keep an
            // entry for an abandoned request.
            return withTimeoutOrNull(timeMillis = config.requestTimeoutMillis) { deferred.await() } ?: run {
                opWaiters.remove(id)
                throw RemoteFileTransferException(RemoteFileFailure.timeout)
            }
        } catch (failure: RemoteFileOperationException) {
            // Callers asking for detail get the operation failure itself; others get only its reason.
            if (detailed) throw failure
            throw RemoteFileTransferException(failure.reason)
        }
    }

    /**
     * Only tasks in the Done state contribute their finished file counts.
     */
    fun completedFileCount(tasks: List<RemoteFileTask> = this.tasks.value): Int = tasks
        .filter { it.state == RemoteFileTaskState.Done }
        .sumOf { it.doneFileCount }

    /**
     * Every request yields a task, even a rejected one, and the ids come back in request order.
     * Once closed, nothing is queued.
     */
    suspend fun upload(requests: List<RemoteFileUploadRequest>): List<UUID> = withContext(serial) {
        if (closed) {
            return@withContext emptyList()
        }
        requests.map { request ->
            val source = request.source
            val capabilities = mutableCapabilities.value
            // Folders are rejected only when capabilities are known and say no. While they are
            // unknown, folders are accepted.
            var state = if (source.isDirectory && capabilities != null && !capabilities.canSendFolders) {
                RemoteFileTaskState.Failed(RemoteFileFailure.unsupported)
            } else {
                RemoteFileTaskState.Waiting
            }
            val maxFileBytes = capabilities?.maxFileBytes
            // The size limit applies only to single files. A null limit means no check here.
            if (!source.isDirectory && maxFileBytes != null && source.size > maxFileBytes) {
                state = RemoteFileTaskState.Failed(RemoteFileFailure.tooLarge)
            }
            // Reaching here means an empty remote directory counts as forbidden unless the
            // receiver default is used or the peer is known unable to choose a destination.
            // Unknown capabilities (null) also reject it.
            if (
                !RemoteFilePath.isValidWirePath(request.remoteDirectory) ||
                request.remoteDirectory.isEmpty() && !request.usesReceiverDefault && capabilities?.canChooseDestination != false
            ) {
                // Later checks overwrite earlier ones, so forbidden wins over tooLarge, which wins
                // over unsupported.
                state = RemoteFileTaskState.Failed(RemoteFileFailure.forbidden)
            }
            val task = RemoteFileTask(
                id = UUID.randomUUID(),
                direction = RemoteFileTaskDirection.Upload,
                displayName = source.name,
                isDirectory = source.isDirectory,
                localDirectory = source.displayPath,
                remoteDirectory = request.remoteDirectory,
                conflict = request.conflict,
                state = state,
                totalSize = if (source.isDirectory) 0L else source.size,
                doneSize = 0L,
                totalFileCount = if (source.isDirectory) 0 else 1,
                doneFileCount = 0,
                failedFileCount = if (state.isTerminal) 1 else 0,
                skippedFileCount = 0,
                upload = source,
            )
            add(task)
            task.id
        }.also {
            notifyChange()
            schedule()
        }
    }

    suspend fun download(requests: List<RemoteFileDownloadRequest>): List<UUID> = withContext(serial) {
        if (closed) {
            return@withContext emptyList()
        }
        requests.map { request ->
            var state: RemoteFileTaskState = RemoteFileTaskState.Waiting
            if (request.isDirectory && mutableCapabilities.value?.canSendFolders == false) {
                state = RemoteFileTaskState.Failed(RemoteFileFailure.unsupported)
            }
            if (request.remotePath.isEmpty() || !RemoteFilePath.isValidWirePath(request.remotePath)) {
                state = RemoteFileTaskState.Failed(RemoteFileFailure.forbidden)
            }
            val name = RemoteFilePath.lastComponent(request.remotePath)
            // Directories and files with invalid wire names start with no file entries, but an
            // invalid name alone does not fail the task.
            val downloadFiles = if (request.isDirectory || !RemoteFileNaming.isValidWireName(name)) {
                emptyList()
            } else {
                listOf(
                    RemoteFileTaskFile(
                        id = UUID.randomUUID(),
                        relativeParts = listOf(name),
                        isDirectory = false,
                        stablePath = request.remotePath,
                        size = request.size,
                        modifiedMs = request.modifiedMs,
                        doneBytes = 0L,
                        state = RemoteFileTaskFileState.Pending,
                    ),
                )
            }
            val task = RemoteFileTask(
                id = UUID.randomUUID(),
                direction = RemoteFileTaskDirection.Download,
                displayName = name,
                isDirectory = request.isDirectory,
                localDirectory = request.remotePath,
                remoteDirectory = downloads.displayPath,
                conflict = request.conflict,
                state = state,
                totalSize = if (request.isDirectory) 0L else request.size,
                doneSize = 0L,
                totalFileCount = if (request.isDirectory) 0 else 1,
                doneFileCount = 0,
                failedFileCount = if (state.isTerminal) 1 else 0,
                skippedFileCount = 0,
                downloadFiles = downloadFiles,
            )
            add(task)
            task.id
        }.also {
            notifyChange()
            schedule()
        }
    }

    private fun add(task: RemoteFileTask) {
        taskTable[task.id] = task
        // This list keeps the insertion order, which the HashMap does not.
        order.add(task.id)
    }

    fun pause(id: UUID) {
        scope.launch {
            pauseNow(id)
            notifyChange()
        }
    }

    private fun pauseNow(id: UUID) {
        // Pausing is refused only when the peer is known not to support it.
        if (mutableCapabilities.value?.canPause == false) return
        val current = taskTable[id] ?: return
        // Only waiting or active tasks can pause. Any other state is left unchanged.
        if (current.state != RemoteFileTaskState.Waiting && !current.state.isActive) return
        taskTable[id] = current.copy(state = RemoteFileTaskState.Paused)
        interruptCurrentFile(current, { RemoteFileMessage.Pause(it) }, Reply.Paused, discardPartial = false)
        meters[id]?.reset()
    }
}
