package com.belmevo.app.ui.remote.files

import java.util.UUID
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext

class RemoteFileTaskEngine(
    private val syncCall: RemoteFileSyncCall,
    private val transfers: RemoteFileTransferClientFactory,
    private val blocking: CoroutineDispatcher,
    private val scope: CoroutineScope,
    private val onSizeMismatch: ((path: String, expected: Long, received: Long) -> Unit)? = null,
) : RemoteFileEndpoint {

    private class PlannedItem(
        val item: RemoteFileScanItem,
        val sourcePath: String,
        val local: RemoteFileLocalSource?,
    )

    /**
     * Download: enumerate remotely via [scan].
     * Upload: walk the local tree.
     * Returns the resolved top-level name and the child rows.
     */
    private suspend fun plan(task: RemoteFileTask): Result<Pair<String, List<RemoteFileTaskFile>>> = runCatching {
        val planned = if (task.direction == RemoteFileTaskDirection.Upload) {
            val source = task.localSource
                ?: throw RemoteFileTransferException(RemoteFileFailure.NotFound)
            withContext(blocking) { enumerate(source) }
        } else {
            scan(task.sourcePath).map { item ->
                PlannedItem(
                    item = item,
                    sourcePath = item.rel.drop(1).fold(task.sourcePath) { path, segment ->
                        RemoteFilePath.appending(segment, path)
                    },
                    local = null,
                )
            }
        }
        /**
         * An empty plan is reported as NotFound.
         */
        if (planned.isEmpty()) throw RemoteFileTransferException(RemoteFileFailure.NotFound)
        // A top-level directory's name is resolved against the destination; null means skip.
        var topName = planned.first().item.rel.first()
        /**
         * Only a top-level directory is resolved here; a single file keeps its name.
         */
        if (planned.first().item.isDirectory) {
            // A null result means Skip hit an existing name. The whole task then plans to no rows,
            // keeping the unresolved name.
            resolveTopName(topName, task)?.also { topName = it }
                ?: return@runCatching topName to emptyList()
        }
        /**
         * Every ancestor of a nested entry. For example, rel [a, b, c.txt] adds [a, b]. A
         * directory in this set is implied by its children, so only empty directories get their
         * own row.
         */
        val directoriesWithChildren = planned.filter { it.item.rel.size > 1 }.map { it.item.rel.dropLast(1) }.toSet()
        val files = planned.mapNotNull { planned ->
            if (planned.item.isDirectory && planned.item.rel in directoriesWithChildren) return@mapNotNull null
            // Swap the first segment for the resolved top name, so keep-both renames carry into
            // every row.
            val rel = listOf(topName) + planned.item.rel.drop(1)
            RemoteFileTaskFile(
                id = UUID.randomUUID(),
                rel = rel,
                isDirectory = planned.item.isDirectory,
                sourcePath = planned.sourcePath,
                size = planned.item.size,
                modifiedMs = planned.item.modifiedMs,
                transferred = 0L,
                state = RemoteFileTaskFileState.Pending,
                local = planned.local,
            )
        }
        topName to files
    }

    private fun enumerate(source: RemoteFileLocalSource): List<PlannedItem> {
        val first = RemoteFileNaming.wireName(source.name)
        val result = mutableListOf<PlannedItem>()

        fun walk(source: RemoteFileLocalSource, rel: List<String>) {
            // Nesting deeper than 64 segments fails the whole plan as InvalidName.
            if (rel.size > 64) throw RemoteFileTransferException(RemoteFileFailure.InvalidName)
            result += PlannedItem(
                item = RemoteFileScanItem(
                    rel = rel,
                    isDirectory = source.isDirectory,
                    size = if (source.isDirectory) 0L else source.size,
                    modifiedMs = source.modifiedMs,
                ),
                sourcePath = source.displayPath,
                local = source,
            )
            if (source.isDirectory) source.children().forEach { child ->
                walk(child, rel + RemoteFileNaming.wireName(child.name))
            }
        }
        walk(source, listOf(first))
        return result
    }

    /**
     * One free top-level name in the destination (keep-both indexing, up to 40
     * candidates), or null = skip per the strategy. Download checks on the blocking
     * dispatcher; upload asks the remote unless the destination path is empty.
     */
    private suspend fun resolveTopName(name: String, task: RemoteFileTask): String? {
        val candidates = (1..40).map { RemoteFileNaming.indexedName(name, it) }
        val taken = when (task.direction) {
            RemoteFileTaskDirection.Download -> withContext(blocking) {
                taken(candidates)
            }
            // With an empty destination path, no name counts as taken.
            RemoteFileTaskDirection.Upload -> if (task.destinationPath.isEmpty()) emptySet()
                else existingNamesNow(task.destinationPath, candidates).toSet()
        }
        if (name !in taken) return name
        return when (task.conflict) {
            RemoteFileConflictStrategy.Overwrite -> name
            RemoteFileConflictStrategy.Skip -> null
            // KeepBoth takes the first free indexed candidate and fails with Exists once all 40
            // are taken.
            RemoteFileConflictStrategy.KeepBoth -> candidates.firstOrNull { it !in taken }
                ?: throw RemoteFileTransferException(RemoteFileFailure.Exists)
        }
    }

    private suspend fun existingNamesNow(directory: String, names: List<String>): List<String> {
        val reply = request { id -> RemoteFileMessage.Exists(id, directory, names) }
        // Any reply other than Existing is a ProtocolError.
        return (reply as? OpReply.Existing)?.names
            ?: throw RemoteFileTransferException(RemoteFileFailure.ProtocolError)
    }

    /** Strategy a child inside a just-produced top-level name runs under. */
    private fun innerConflict(task: RemoteFileTask, file: RemoteFileTaskFile): RemoteFileConflictStrategy {
        if (file.rel.size == 1) return task.conflict
        // Skip applies to the whole tree; an upload with an empty destination path keeps the task's strategy.
        if (task.conflict == RemoteFileConflictStrategy.Skip) return RemoteFileConflictStrategy.Skip
        if (task.direction == RemoteFileTaskDirection.Upload && task.destinationPath.isEmpty()) {
            return task.conflict
        }
        // Nested rows overwrite, because their top-level name was already resolved against the
        // destination.
        return RemoteFileConflictStrategy.Overwrite
    }
}
