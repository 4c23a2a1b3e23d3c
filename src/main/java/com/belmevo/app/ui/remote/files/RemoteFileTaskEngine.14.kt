package com.belmevo.app.ui.remote.files

import java.util.UUID
import kotlin.math.min

internal class RemoteFileTaskEngine(
    private val link: RemoteLinkSource,
    private val shareTarget: SharedTargetRegistry,
    private val legacy: RemoteFileTransferEngine,
    private val config: RemoteFileTransferConfig,
) : RemoteFileEndpoint {
    private val taskTable = HashMap<UUID, RemoteFileTask>()

    // Target paths of the legacy roots from the last root listing.
    private var legacyRoots: Set<String> = emptySet()

    /** Copies the put's size and modification time onto the file. */
    private fun withPutMetadata(put: RemoteFilePut, it: RemoteFileTaskFile) =
        it.copy(size = put.size, modifiedMs = put.modifiedMs)

    /** Maps a reply to the file's outcome; a timeout, cancel or pause for a run no longer owned ends as interrupted. */
    private fun mapVerdict(reply: Reply, id: UUID, run: Long): FileOutcome =
        when (reply) {
            is Reply.Done -> FileOutcome.Done(reply.savedName, reply.localUri)
            Reply.Skipped -> FileOutcome.Skipped
            is Reply.Rejected -> FileOutcome.Failed(reply.reason)
            is Reply.Failed -> FileOutcome.Failed(reply.reason)
            // A run that is no longer owned reports interrupted rather than a failure, cancel or
            // pause.
            Reply.Timeout -> if (owns(id, run)) FileOutcome.Failed(RemoteFileFailure.Timeout) else FileOutcome.Interrupted
            Reply.Cancelled -> if (owns(id, run)) FileOutcome.Cancelled else FileOutcome.Interrupted
            Reply.Paused -> if (owns(id, run)) FileOutcome.Paused else FileOutcome.Interrupted
            is Reply.Accepted, is Reply.PutReply -> FileOutcome.Failed(RemoteFileFailure.ProtocolError) // not terminal
            Reply.LinkLost -> FileOutcome.Interrupted
        }

    private fun updateFile(taskId: UUID, index: Int, change: (RemoteFileTaskFile) -> RemoteFileTaskFile) {
        val task = taskTable[taskId] ?: return
        // A stale index leaves the task unchanged.
        if (index >= task.files.size) return
        val files = task.files.toMutableList()
        files[index] = change(files[index])
        taskTable[taskId] = recount(task.copy(files = files))
    }

    private fun addProgress(taskId: UUID, fileId: UUID, transferred: Long) {
        val task = taskTable[taskId] ?: return
        val index = task.files.indexOfFirst { it.id == fileId }
        if (index < 0) return
        val old = task.files[index].transferred
        val files = task.files.toMutableList().also { it[index] = it[index].copy(transferred = transferred) }
        // Replaces this file's old contribution with the new count instead of adding a delta, and
        // the min() keeps the total from going negative; e.g. total 100, old 40, new 60 gives 120.
        taskTable[taskId] = task.copy(transferredBytes = task.transferredBytes - min(old, task.transferredBytes) + transferred, files = files)
        notifyProgress()
    }

    // Legacy listing: an empty path lists the three roots, else a slash path is listed under its root.
    private suspend fun legacyList(path: String): RemoteFilePage {
        if (path.isEmpty()) {
            val roots = listOf(
                Triple(RemoteFileRoot.Downloads, "downloads", "Downloads"),
                Triple(RemoteFileRoot.Desktop, "desktop", "Desktop"),
                Triple(RemoteFileRoot.Documents, "documents", "Documents"),
            )
            val all = roots.map { (root, slug, label) ->
                RemoteFileEntry(label, true, 0L, 0L, slug, legacyRootPath(root))
            }
            // Refreshed only when the roots are listed.
            legacyRoots = all.mapNotNull { it.target }.toSet()
            return RemoteFilePage("", all, 0, all.size)
        }
        val (root, segments) = legacyLocation(path) ?: throw RemoteFileTransferException(RemoteFileFailure.NotFound)
        val page = legacy.list(root, segments)
        // Always returns one page holding every entry, starting at offset 0.
        return RemoteFilePage(path, page.entries, 0, page.entries.size)
    }

    private fun legacyLocation(path: String): Pair<RemoteFileRoot, List<String>>? {
        // Empty segments are dropped, so "/desktop//a/" resolves to root desktop with segments
        // [a].
        val segments = path.split('/').filter { it.isNotEmpty() }
        val rootSlug = segments.firstOrNull() ?: return null
        // An unknown slug yields null, which legacyList turns into NotFound.
        val root = RemoteFileRoot(rootSlug).takeIf { it.isKnown } ?: return null
        return root to segments.drop(1)
    }

}
