package com.belmevo.app.ui.remote.files

import com.google.gson.Gson
import com.google.gson.JsonObject
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.io.RandomAccessFile
import java.security.MessageDigest
import java.util.UUID

internal class RemoteFileTransferEngine(
    private val storage: RemoteFileTransferStorage,
) : RemoteFileEndpoint {
    private var sender: RemoteFileSender? = null

    private fun preparePartial(id: UUID, size: Long, sha256: String): Result<Prepared> =
        runCatching {
            val directory = storage.partials
            if (!directory.isDirectory && !directory.mkdirs()) {
                throw IOException("partials_unavailable")
            }
            val file = partialFile(id)
            val metadata = metaFile(id)
            var parsed: JsonObject? = null
            try {
                // Missing or malformed metadata becomes null, which forces a fresh start.
                parsed = gson.fromJson(metadata.readText(), JsonObject::class.java)
            } catch (_: Throwable) {
                parsed = null
            }
            // -1 marks a missing partial; it falls outside 0..size, so matching metadata alone
            // never resumes.
            var offset = if (file.isFile) file.length() else -1L
            var stored: Long? = null
            try {
                stored = parsed?.get("size")?.asLong
            } catch (_: Throwable) {
                stored = null
            }
            var digest: String? = null
            try {
                digest = parsed?.get("sha256")?.asString
            } catch (_: Throwable) {
                digest = null
            }
            // An existing partial is only resumed when its metadata matches the expected size and hash.
            val reusable = parsed != null && stored == size && digest == sha256 && offset in 0..size
            if (!reusable) {
                // The stale partial is dropped before new metadata is written, so the next call
                // never pairs old bytes with new metadata.
                file.delete()
                val descriptor = JsonObject().apply {
                    addProperty("createdMs", System.currentTimeMillis())
                    addProperty("sha256", sha256)
                    addProperty("size", size)
                }
                metadata.writeText(descriptor.toString())
                offset = 0
            }
            val free = storage.availableBytes(directory)
            // Require 256 MiB of headroom beyond the bytes still to be written.
            if (free != null && free < size - offset + 268_435_456L) {
                throw RemoteFileTransferException(RemoteFileFailure.diskFull)
            }
            if (!file.exists() && !file.createNewFile()) {
                throw RemoteFileTransferException(RemoteFileFailure.permissionDenied)
            }
            val running = sha256Digest()
            // Resumed bytes are hashed again so the final digest covers the whole file, not only
            // the newly appended part.
            if (offset > 0) {
                file.inputStream().use { input ->
                    val buffer = ByteArray(1024 * 1024)
                    var remaining = offset
                    while (remaining > 0) {
                        val read = input.read(buffer, 0, minOf(remaining, buffer.size.toLong()).toInt())
                        // The file got shorter than the offset measured earlier, so the bytes to
                        // re-hash are missing.
                        if (read <= 0) {
                            throw RemoteFileTransferException(RemoteFileFailure.ioError)
                        }
                        running.update(buffer, 0, read)
                        remaining -= read
                    }
                }
            }
            val random = RandomAccessFile(file, "rw")
            try {
                // Writing starts at offset; anything past it is cut off.
                random.setLength(offset)
                random.seek(offset)
            } catch (error: Exception) {
                // The handle is closed only on failure; on success Prepared owns it.
                random.close()
                throw error
            }
            Prepared(output = random, digest = running, offset = offset)
        }

    companion object {
        private val gson = Gson()

        /**
         * Monotonic milliseconds, unaffected by wall-clock changes.
         */
        private fun now(): Long = System.nanoTime() / 1_000_000

        internal fun sha256Digest(): MessageDigest = MessageDigest.getInstance("SHA-256")

        internal fun hex(bytes: ByteArray): String =
            bytes.joinToString("") { byte -> "%02x".format(byte.toInt() and 0xff) }

        internal fun digestOf(file: File): Pair<String, Long> {
            val digest = sha256Digest()
            var size = 0L
            file.inputStream().use { input ->
                val buffer = ByteArray(1024 * 1024)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    digest.update(buffer, 0, read)
                    size += read
                    // Reading stops as soon as the running total passes 2 GiB, so oversized files
                    // are not hashed to the end.
                    if (size > 2_147_483_648L) {
                        throw RemoteFileTransferException(RemoteFileFailure.tooLarge)
                    }
                }
            }
            return hex(digest.digest()) to size
        }

        fun failure(error: Throwable): RemoteFileFailure = when {
            error is RemoteFileTransferException -> error.reason
            error is SecurityException -> RemoteFileFailure.permissionDenied
            (error.message ?: "").let { it.contains("ENOSPC") || it.contains("No space left", true) } -> RemoteFileFailure.diskFull
            (error.message ?: "").let { it.contains("EACCES") || it.contains("Permission denied", true) } -> RemoteFileFailure.permissionDenied
            error is FileNotFoundException -> RemoteFileFailure.notFound
            else -> RemoteFileFailure.ioError
        }

        fun purgeExpiredPartials(directory: File, nowMillis: Long = System.currentTimeMillis()) {
            // A missing or unreadable directory returns null, and nothing is purged.
            val entries = directory.listFiles() ?: return
            for (entry in entries) {
                if (!(entry.name.endsWith(".part") || entry.name.endsWith(".json"))) {
                    continue
                }
                // Partials and their metadata expire after one day.
                if (nowMillis - entry.lastModified() > 86_400_000L) {
                    entry.delete()
                }
            }
        }
    }

    private interface Inbound {
        class Attach(val sender: RemoteFileSender, val token: Long) : Inbound

        class Detach(val token: Long) : Inbound

        class Frame(val bytes: ByteArray) : Inbound
    }

    private class Incoming(
        var item: RemoteFileTransferItem,
        val fetch: Pair<RemoteFileRoot, List<String>>? = null,
    ) {
        var sha256: String = ""
        var expected: Long = 0
        var output: RandomAccessFile? = null
        var digest: MessageDigest = sha256Digest()
        var startedAt: Long? = null
        var resumedFrom: Long = 0
        var fetchEpoch: Long = 0
    }

    private class Outgoing(
        var item: RemoteFileTransferItem,
        val source: File,
        val removeAfterTransfer: Boolean,
    ) {
        var sha256: String? = null
        var startedAt: Long? = null
        var resumedFrom: Long = 0
        var cancelRequested: Boolean = false
        var runToken: Long? = null
    }

    private class Prepared(val output: RandomAccessFile, val digest: MessageDigest, val offset: Long)
}
