package com.belmevo.app.ui.remote.files

import com.google.gson.Gson
import com.google.gson.JsonObject
import java.io.IOException
import java.io.RandomAccessFile
import java.util.HashMap
import java.util.UUID
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

class RemoteFileTaskEngine(
    val downloads: RemoteFileDownloadTarget,
    private val config: RemoteFileTaskEngineConfig,
    private val blocking: CoroutineDispatcher,
    private val scope: CoroutineScope,
) : RemoteFileEndpoint {
    companion object {
        private val gson = Gson()
        private const val DiskSafetyBytes = 256L * 1024 * 1024
    }
    private val incoming = HashMap<UUID, Incoming>()

    private suspend fun prepareIncoming(put: RemoteFilePut, task: UUID): Prepared = withContext(blocking) {
        try {
            when (downloads.probe(put.rel)) {
                RemoteFileLocalEntry.Missing -> Unit
                // A directory blocks the name unless KeepBoth is used. An existing file only stops
                // the transfer under Skip.
                RemoteFileLocalEntry.Directory -> if (put.conflict != RemoteFileConflictStrategy.KeepBoth) {
                    if (put.conflict == RemoteFileConflictStrategy.Skip) {
                        return@withContext Prepared.Skipped
                    }
                    return@withContext Prepared.Rejected(RemoteFileFailure.Exists)
                }
                RemoteFileLocalEntry.File -> if (put.conflict == RemoteFileConflictStrategy.Skip) {
                    return@withContext Prepared.Skipped
                }
            }
            val dir = downloads.partials
            if (!dir.isDirectory && !dir.mkdirs()) throw IOException("partials_unavailable")
            val part = partialFile(put.id)
            val meta = metaFile(put.id)
            val savedMeta = runCatching {
                gson.fromJson(meta.readText(), JsonObject::class.java)
            }.getOrNull()
            val partialSize = if (part.isFile) part.length() else -1L
            // Resume only when the saved meta matches this put's size and modifiedMs and the
            // partial is not longer than the file. Unreadable or mismatched meta restarts from
            // zero.
            val canResume = savedMeta != null && partialSize in 0..put.size &&
                savedMeta.runCatching {
                    get("size").asLong == put.size && get("modifiedMs").asLong == put.modifiedMs
                }.getOrDefault(false)
            val offset = if (canResume) partialSize else {
                part.delete()
                meta.writeText(JsonObject().apply {
                    addProperty("createdMs", System.currentTimeMillis())
                    addProperty("modifiedMs", put.modifiedMs)
                    addProperty("size", put.size)
                }.toString())
                0L
            }
            val availableBytes = downloads.availableBytes()
            // The remaining bytes plus a 256 MiB margin must be free. For example, a 1000 MiB file
            // resumed at 400 MiB needs 856 MiB.
            val needed = put.size - offset + DiskSafetyBytes
            if (availableBytes != null && availableBytes < needed) {
                return@withContext Prepared.Rejected(RemoteFileFailure.DiskFull)
            }
            if (!part.exists() && !part.createNewFile()) {
                return@withContext Prepared.Rejected(RemoteFileFailure.PermissionDenied)
            }
            val digest = sha256Digest()
            if (offset > 0 && config.prefixHashDelayMillis > 0) delay(config.prefixHashDelayMillis)
            // On resume the digest must cover the whole file, so the bytes already on disk are
            // hashed before any new chunk is added. If that read fails, the transfer is rejected.
            if (offset > 0 && !part.inputStream().use { hashPrefix(it, offset, digest) }) {
                return@withContext Prepared.Rejected(RemoteFileFailure.IoError)
            }
            val output = RandomAccessFile(part, "rw")
            try {
                // Truncate anything past offset, then position the file so the next write lands at
                // the expected offset.
                output.setLength(offset)
                output.seek(offset)
            } catch (error: Exception) {
                // Incoming has not taken ownership yet, so the handle is closed here.
                output.close()
                throw error
            }
            Prepared.Accepted(Incoming(put.id, put, part, output, digest, offset, task))
        } catch (error: Exception) {
            Prepared.Rejected(RemoteFileTransferEngine.failure(error))
        }
    }

    private fun receiveChunk(id: UUID, offset: Long, payload: ByteArray) {
        val item = incoming[id] ?: return
        val output = item.output ?: return
        val end = offset + payload.size
        // An overflowing end would wrap below offset.
        if (end < offset) {
            failIncoming(id, RemoteFileFailure.ProtocolError)
            return
        }
        // A chunk lying wholly before the expected offset was already received and is ignored.
        if (offset < item.expected && end <= item.expected) return
        // Gaps, partial overlaps with already received bytes, and writes past the declared size
        // are all protocol errors.
        if (offset != item.expected || end > item.put.size) {
            failIncoming(id, RemoteFileFailure.ProtocolError)
            return
        }
        try {
            output.write(payload)
        } catch (error: Exception) {
            val reason = RemoteFileTransferEngine.failure(error)
            failIncoming(
                id,
                if (reason == RemoteFileFailure.DiskFull) RemoteFileFailure.DiskFull
                else RemoteFileFailure.IoError,
            )
            return
        }
        item.digest.update(payload)
        item.expected = end
        item.progressMark++
        addProgress(item.task, id, end)
    }

    private fun failIncoming(id: UUID, reason: RemoteFileFailure) {
        // Removing first makes repeated failures for the same id a no-op.
        val item = incoming.remove(id) ?: return
        item.close()
        removePartial(id)
        fireAndForget(RemoteFileMessage.Failed(id, reason))
        resolveReply(id, Reply.Failed(reason))
    }

    private suspend fun finishIncoming(id: UUID, digest: String) {
        val item = incoming[id] ?: return
        // The digest is compared only after exactly put.size bytes have arrived.
        if (item.expected != item.put.size) {
            failIncoming(id, RemoteFileFailure.ProtocolError)
            return
        }
        item.close()
        val actual = hex(item.digest.digest())
        if (actual != digest) {
            failIncoming(id, RemoteFileFailure.HashMismatch)
            return
        }
        // Removed before suspending, so late chunks or failures for this id are ignored while the
        // file is delivered.
        incoming.remove(id)
        val put = item.put
        val delivery = withContext(blocking) {
            runCatching { downloads.deliver(item.part, put.rel, put.conflict, put.modifiedMs) }
        }
        delivery.fold(
            onSuccess = { result ->
                metaFile(id).delete()
                if (result == null) {
                    fireAndForget(RemoteFileMessage.Skipped(id))
                    resolveReply(id, Reply.Skipped)
                } else {
                    fireAndForget(RemoteFileMessage.Done(id, RemoteFileNaming.sanitized(result.savedName)))
                    resolveReply(id, Reply.Done(result.savedName, result.localUri))
                }
            },
            onFailure = { error ->
                removePartial(id)
                val reason = RemoteFileTransferEngine.failure(error)
                fireAndForget(RemoteFileMessage.Failed(id, reason))
                resolveReply(id, Reply.Failed(reason))
            },
        )
    }
}
