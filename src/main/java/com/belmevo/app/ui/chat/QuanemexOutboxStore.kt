/*
 * Stages outbound attachment bytes on disk in one directory per account under root. Writes go to a
 * temporary file and are then renamed into place. Reads and deletes act only on paths whose parent
 * is that account's directory, and sweep removes stray files that the caller neither references
 * nor keeps.
 */
package com.belmevo.app.ui.chat

import android.util.Log
import java.io.File
import java.io.IOException

/** Private staging for outbound attachment bytes, one directory per account. */
class QuanemexOutboxStore(private val root: File) {
    /**
     * Account ids are flattened into one folder name: "a/../b" becomes "a_.._b" and then "a___b".
     */
    private fun dir(accountId: String) =
        File(root, accountId.replace("/", "_").replace("..", "_"))

    fun write(accountId: String, attachmentId: String, bytes: ByteArray): String? {
        val directory = dir(accountId)
        return try {
            directory.mkdirs()
            val destination = File(
                pathFor(accountId, attachmentId),
            )
            // The temp file sits beside the destination, so the rename stays within one directory.
            val temp = File(directory, "${destination.name}.tmp")
            temp.writeBytes(bytes)
            if (!temp.renameTo(destination)) {
                throw IllegalStateException("rename failed")
            }
            destination.absolutePath
        } catch (e: Exception) {
            Log.w("QuanemexOutbox", "attachment not kept: ${e.message}")
            null
        }
    }

    fun pathFor(accountId: String, attachmentId: String) =
        File(dir(accountId), attachmentId.replace("/", "_")).absolutePath

    /**
     * Only the direct parent is compared, so files in nested folders are not owned.
     */
    fun owns(accountId: String, path: String) =
        File(path).parentFile?.absolutePath == dir(accountId).absolutePath

    fun read(accountId: String, path: String): ByteArray? {
        val file = File(path)
        if (!owns(accountId, path) || !file.isFile) return null
        return try {
            file.readBytes()
        } catch (e: IOException) {
            null
        }
    }

    /** Remove only files this store holds for the account. */
    fun delete(accountId: String, paths: Collection<String>) {
        paths.filter { owns(accountId, it) }.forEach { File(it).delete() }
    }

    /**
     * Deletes files in the account's directory that are neither referenced nor kept by [keep];
     * returns how many were removed.
     */
    fun sweep(
        accountId: String,
        referenced: Set<String>,
        keep: (String) -> Boolean,
    ): Int {
        var removed = 0
        dir(accountId).listFiles().orEmpty()
            .filter { it.isFile }
            .forEach { file ->
                val path = file.absolutePath
                // Counts a file only when its delete succeeds.
                if (path !in referenced && !keep(path) && file.delete()) removed += 1
            }
        return removed
    }

    companion object {
        const val ROOT = "quanemex-outbox"
    }
}
