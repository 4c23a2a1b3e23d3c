package com.belmevo.app.ui.remote.files

import java.io.File
import java.io.RandomAccessFile
import java.security.MessageDigest
import java.util.HashMap
import java.util.UUID
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext

/*
 * This file holds one part of RemoteFileTransferEngine: the run that sends one outgoing file,
 * from the preparation and hashing through the offer, the streamed chunks and the final check.
 *
 * Members of the rest of the class used here:
 *   private fun owns(id: UUID, run: Long): Boolean
 *   private fun completeOutgoing(id: UUID, savedName: String, run: Long)
 *   private fun pause(id: UUID, run: Long)
 *   private fun failOutgoing(id: UUID, reason: RemoteFileFailure, notifyPeer: Boolean, run: Long?)
 *   private suspend fun awaitReply(id: UUID, timeoutMillis: Long): Reply
 *   suspend fun sendFileMessage(message: RemoteFileMessage, epoch: Long): SendOutcome
 *   private suspend fun sendFrame(data: ByteArray, epoch: Long): SendOutcome
 *   private fun notifyChange()
 *   private fun notifyProgress()
 *   companion object Companion
 *   private class Outgoing
 *   private interface Reply
 */
class RemoteFileTransferEngine(
    private val acceptTimeoutMillis: Long,
    private val verifyTimeoutMillis: Long,
    private val blocking: CoroutineDispatcher,
) : RemoteFileEndpoint {
    private var linkEpoch = 0L
    private var runCounter = 0L
    private val outgoing = HashMap<UUID, Outgoing>()
    private val earlyReplies = HashMap<UUID, Reply>()

    internal enum class SendOutcome {
        Sent,
        LinkLost,
    }

    /**
     * Each run takes a new token, and after every suspension owns(id, run) tells whether this run
     * still holds the transfer; a run that lost it returns without touching state.
     */
    private suspend fun runOutgoing(id: UUID) {
        var send = outgoing[id] ?: return
        // The link epoch is fixed for the whole run, so frames sent after the link changes report
        // LinkLost and the transfer pauses instead of failing.
        val epoch = linkEpoch
        val run = ++runCounter
        send.runToken = run
        send.item = send.item.copy(state = RemoteFileTransferState.Preparing)
        if (send.startedAt == null) {
            send.startedAt = now()
        }
        notifyChange()

        // A resumed run reuses the hash and size from an earlier run and skips reading the file
        // again.
        if (send.sha256 == null) {
            val source = send.source
            val hashed = withContext(blocking) {
                runCatching {
                    val digest = MessageDigest.getInstance("SHA-256")
                    var size = 0L
                    source.inputStream().use { input ->
                        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                        while (true) {
                            val read = input.read(buffer)
                            if (read < 0) break
                            digest.update(buffer, 0, read)
                            size += read
                        }
                    }
                    // Produces 64 lowercase hex characters, paired with the byte count actually
                    // read.
                    digest.digest().joinToString("") { "%02x".format(it) } to size
                }
            }
            // Another run may have taken over during hashing, so the entry is fetched again.
            if (!owns(id, run)) return
            send = outgoing[id] ?: return
            val error = hashed.exceptionOrNull()
            if (error != null) {
                failOutgoing(id, failure(error), false, run)
                return
            }
            val (sha256, size) = hashed.getOrThrow()
            // Files above 2 GiB are refused.
            if (size > 2_147_483_648L) {
                failOutgoing(id, RemoteFileFailure.TooLarge, false, run)
                return
            }
            send.sha256 = sha256
            send.item = send.item.copy(size = size)
        }

        val sha256 = send.sha256 ?: return
        if (linkEpoch != epoch) {
            pause(id, run)
            return
        }
        // A reply left over from an earlier run must not be taken as the answer to this offer.
        earlyReplies.remove(id)
        val offer = RemoteFileMessage.Offer(id, send.item.name, send.item.size, sha256)
        if (sendFileMessage(offer, epoch) != SendOutcome.Sent) {
            pause(id, run)
            return
        }

        // Done here means the receiver already holds the file, so nothing is streamed.
        val accepted = when (val reply = awaitReply(id, acceptTimeoutMillis)) {
            is Reply.Accepted -> reply
            is Reply.Rejected -> {
                failOutgoing(id, reply.reason, false, run)
                return
            }
            is Reply.Failed -> {
                failOutgoing(id, reply.reason, false, run)
                return
            }
            is Reply.Done -> {
                completeOutgoing(id, reply.savedName, run)
                return
            }
            Reply.Cancelled -> return
            Reply.LinkLost -> {
                pause(id, run)
                return
            }
            Reply.Timeout -> {
                failOutgoing(id, RemoteFileFailure.Timeout, true, run)
                return
            }
        }
        // An offset equal to the size is valid and goes straight to verification.
        if (accepted.offset > send.item.size) {
            failOutgoing(id, RemoteFileFailure.ProtocolError, true, run)
            return
        }
        var sent = accepted.offset
        if (!owns(id, run)) return
        val stream = outgoing[id] ?: return
        stream.item = stream.item.copy(offset = sent, state = RemoteFileTransferState.Transferring)
        stream.resumedFrom = sent
        notifyChange()

        if (sent < stream.item.size) {
            val file = try {
                RandomAccessFile(stream.source, "r").also { it.seek(sent) }
            } catch (e: Exception) {
                failOutgoing(id, failure(e), true, run)
                return
            }
            try {
                val buffer = ByteArray(16384)
                while (sent < stream.item.size) {
                    if (!owns(id, run)) return
                    // A receiver may give up mid-stream; other early replies are dropped.
                    when (val early = earlyReplies.remove(id)) {
                        is Reply.Failed -> {
                            failOutgoing(id, early.reason, false, run)
                            return
                        }
                        Reply.Cancelled -> return
                        else -> Unit
                    }
                    // For 40000 bytes from offset 0 the chunks are 16384, 16384 and 7232; the
                    // value never exceeds 16384, so toInt cannot overflow.
                    val length = minOf(16384L, stream.item.size - sent).toInt()
                    try {
                        file.readFully(buffer, 0, length)
                    } catch (e: Exception) {
                        failOutgoing(id, RemoteFileFailure.IoError, true, run)
                        return
                    }
                    val frame = try {
                        RemoteFileFrameCodec.encodeChunk(id, sent, buffer, length)
                    } catch (e: Exception) {
                        failOutgoing(id, RemoteFileFailure.ProtocolError, true, run)
                        return
                    }
                    // A lost send pauses, so a later run can resume from the offset the receiver
                    // accepts.
                    if (sendFrame(frame, epoch) != SendOutcome.Sent) {
                        pause(id, run)
                        return
                    }
                    sent += length
                    if (!owns(id, run)) return
                    val current = outgoing[id] ?: return
                    current.item = current.item.copy(offset = sent)
                    notifyProgress()
                }
            } finally {
                // Runs on every return from the loop, including ownership loss.
                runCatching { file.close() }
            }
        }

        if (!owns(id, run)) return
        val verifying = outgoing[id] ?: return
        verifying.item = verifying.item.copy(state = RemoteFileTransferState.Verifying)
        notifyChange()
        // A verdict can arrive while chunks are still going out, so a stored one is used before
        // waiting.
        when (val verdict = earlyReplies.remove(id) ?: awaitReply(id, verifyTimeoutMillis)) {
            is Reply.Done -> completeOutgoing(id, verdict.savedName, run)
            is Reply.Failed -> {
                // A hash mismatch drops the stored hash so the next run hashes the file again.
                if (verdict.reason == RemoteFileFailure.HashMismatch && owns(id, run)) {
                    verifying.sha256 = null
                }
                failOutgoing(id, verdict.reason, false, run)
            }
            is Reply.Rejected -> {
                if (verdict.reason == RemoteFileFailure.HashMismatch && owns(id, run)) {
                    verifying.sha256 = null
                }
                failOutgoing(id, verdict.reason, false, run)
            }
            is Reply.Accepted, Reply.Cancelled -> Unit
            Reply.LinkLost -> pause(id, run)
            Reply.Timeout -> failOutgoing(id, RemoteFileFailure.Timeout, false, run)
        }
    }
}
