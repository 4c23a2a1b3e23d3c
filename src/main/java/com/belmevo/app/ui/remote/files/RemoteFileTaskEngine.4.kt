package com.belmevo.app.ui.remote.files

import java.util.HashMap
import java.util.UUID
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext

class RemoteFileTaskEngine(
    private val blocking: CoroutineDispatcher,
) : RemoteFileEndpoint {
    private val earlyReplies = HashMap<UUID, Reply>()

    // Streams a local file to the remote end: opens the source, hashes and skips to the resume offset,
    // sends chunk frames and the end-of-file message, and reports how the transfer ended.
    private suspend fun streamFile(
        id: UUID,
        source: RemoteFileLocalSource,
        size: Long,
        offset: Long,
        run: Long,
        epoch: Long,
        progress: (Long) -> Unit,
    ): StreamOutcome {
        val stream = withContext(blocking) { runCatching { source.open() } }
            .getOrElse { return StreamOutcome.Failed(RemoteFileTransferEngine.failure(it)) }
        try {
            val digest = sha256Digest()
            if (offset > 0L) {
                val skippable =
                    withHashingKeepalive(id, epoch) {
                        // The skipped prefix goes through the digest, so the Eof hash covers the
                        // whole file even on resume.
                        withContext(blocking) { stream.skipTo(offset, digest) }
                    }
                if (!skippable) return StreamOutcome.Failed(RemoteFileFailure.notResumable)
            }
            if (!owns(id, run)) return StreamOutcome.Interrupted
            val buffer = ByteArray(256 * 1024)
            var sent = offset
            while (sent < size) {
                if (!owns(id, run)) return StreamOutcome.Interrupted
                val want = minOf(buffer.size.toLong(), size - sent).toInt()
                val read = withContext(blocking) { stream.readChunk(buffer, want) }
                // A short read means the source ended before the declared size. The transfer fails
                // instead of sending a truncated file.
                if (read != want) return StreamOutcome.Failed(RemoteFileFailure.notResumable)
                digest.update(buffer, 0, read)
                var chunkOffset = 0
                while (chunkOffset < read) {
                    if (!owns(id, run)) return StreamOutcome.Interrupted
                    val early = earlyReplies[id]
                    if (early != null && early is Reply.Failed || early is Reply.Rejected ||
                        early == Reply.Cancelled || early == Reply.Paused || early == Reply.LinkLost
                    ) {
                        // The early reply is removed so it ends only this stream.
                        earlyReplies.remove(id)
                        return StreamOutcome.Answered(early!!)
                    }
                    // Each 256 KiB read is sent as 16 KiB frames. A 600 KiB file goes out as reads
                    // of 256, 256 and 88 KiB.
                    val chunkSize = minOf(16 * 1024, read - chunkOffset)
                    val frame =
                        try {
                            RemoteFileFrameCodec.encodeChunk(
                                id,
                                sent,
                                buffer.copyOfRange(chunkOffset, chunkOffset + chunkSize),
                            )
                        } catch (_: Exception) {
                            return StreamOutcome.Failed(RemoteFileFailure.protocolError)
                        }
                    if (sendFrame(frame, epoch, id to run) != SendOutcome.Sent) {
                        return StreamOutcome.Interrupted
                    }
                    chunkOffset += chunkSize
                    sent += chunkSize
                    // Ownership is checked again after each send, so no progress is reported for a
                    // run that was replaced mid-frame.
                    if (!owns(id, run)) return StreamOutcome.Interrupted
                    progress(sent)
                }
            }
            val eof = RemoteFileMessage.Eof(id, hex(digest.digest()))
            if (sendFileMessage(eof, epoch) != SendOutcome.Sent) return StreamOutcome.Interrupted
            return StreamOutcome.Sent
        } finally {
            // The stream is closed on every exit, including failures.
            withContext(blocking) { stream.close() }
        }
    }

    private enum class SendOutcome { Sent, LinkLost }
}
