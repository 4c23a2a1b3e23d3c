/*
 * Lets downloads land in a local directory. Relative segment lists are checked and joined under
 * the root. deliver then moves a finished partial file to its destination, applying the conflict
 * strategy, copying when rename fails, and setting the modified time.
 */
package com.belmevo.app.ui.remote.files

import java.io.File
import java.io.IOException

/**
 * Download target that writes into a local directory. The display path is for UI only.
 */
class RemoteFileDirectoryTarget(
    private val root: File,
    override val partials: File,
    override val displayPath: String = root.absolutePath,
    private val available: () -> Long? = { RemoteFileTransferStorage.usableSpace(root) },
) : RemoteFileDownloadTarget {
    override fun availableBytes(): Long? = available()

    // Rejects invalid segment lists with InvalidName before touching the filesystem; for example,
    // ["a","b.txt"] becomes root/a/b.txt.
    private fun resolve(rel: List<String>): File {
        if (!RemoteFilePath.isValidRelative(rel)) throw RemoteFileTransferException(RemoteFileFailure.InvalidName)
        var file = root
        for (segment in rel) file = File(file, segment)
        return file
    }

    override fun probe(rel: List<String>): RemoteFileLocalEntry {
        val file = resolve(rel)
        return when {
            file.isDirectory -> RemoteFileLocalEntry.Directory
            file.exists() -> RemoteFileLocalEntry.File
            else -> RemoteFileLocalEntry.Missing
        }
    }

    // Does nothing for an existing directory. An existing file at the path fails with Exists, and
    // a failed mkdirs throws an IOException.
    override fun makeDirectory(rel: List<String>) {
        val file = resolve(rel)
        when {
            file.isDirectory -> Unit
            file.exists() -> throw RemoteFileTransferException(RemoteFileFailure.Exists)
            !file.mkdirs() -> throw IOException("mkdir_failed")
        }
    }

    override fun deliver(
        partial: File,
        rel: List<String>,
        conflict: RemoteFileConflictStrategy,
        modifiedMs: Long,
    ): RemoteFileDelivery? {
        val destination = resolve(rel)
        val parent = destination.parentFile ?: throw IOException("no_parent")
        if (!parent.isDirectory && !parent.mkdirs()) throw IOException("destination_unavailable")
        var name = destination.name
        if (destination.exists()) {
            when (conflict) {
                // Skip drops the partial and returns null, so the caller gets no delivery.
                RemoteFileConflictStrategy.Skip -> { partial.delete(); return null }
                RemoteFileConflictStrategy.KeepBoth ->
                    name = RemoteFileNaming.keepBothName(name) { File(parent, it).exists() }
                RemoteFileConflictStrategy.Overwrite -> {
                    // A directory at the target is never a file to overwrite.
                    if (destination.isDirectory) throw RemoteFileTransferException(RemoteFileFailure.Exists)
                    if (!destination.delete()) throw IOException("overwrite_failed")
                }
            }
        }
        val final = File(parent, name)
        if (!partial.renameTo(final)) {
            // Rename failed, e.g. across filesystems: copy instead.
            partial.copyTo(final, overwrite = false)
            partial.delete()
        }
        // A zero or negative time leaves the file's current timestamp.
        if (modifiedMs > 0) final.setLastModified(modifiedMs)
        // Under KeepBoth, savedName can differ from the requested name.
        return RemoteFileDelivery(savedName = name, localUri = final.absolutePath)
    }
}
