package com.belmevo.app.ui.remote.files

import java.io.RandomAccessFile
import java.security.MessageDigest
import java.util.UUID
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext

class RemoteFileTransferEngine(
    private val role: RemoteFileTransferRole,
    private val scope: CoroutineScope,
    private val storage: RemoteFileTransferStorage,
    private val blocking: CoroutineDispatcher,
) : RemoteFileEndpoint {
    private val order = mutableListOf<UUID>()
    private val incoming = hashMapOf<UUID, Incoming>()
    private var linkEpoch: Long = 0

    private suspend fun handleOffer(id: UUID, name: String, size: Long, sha256: String) {
        val epoch = linkEpoch
        val record = when (role) {
            RemoteFileTransferRole.Controller -> {
                val existing = incoming[id]
                // A controller only accepts offers for ids it already tracks with a pending fetch
                // and a non-terminal state; anything else is refused as unsupported.
                if (existing == null || existing.fetch == null || existing.item.state.isTerminal) {
                    fireAndForget(RemoteFileMessage.Reject(id, RemoteFileFailure.unsupported))
                    return
                }
                existing
            }

            is RemoteFileTransferRole.Host -> {
                val existing = incoming[id]
                // A repeat offer for a file already delivered with the same hash and size is
                // answered with Accept at full size plus Done, without writing anything again.
                if (
                    existing != null && existing.item.state == RemoteFileTransferState.Done &&
                    existing.sha256 == sha256 && existing.item.size == size &&
                    existing.item.savedName != null
                ) {
                    fireAndForget(RemoteFileMessage.Accept(id, size))
                    fireAndForget(RemoteFileMessage.Done(id, existing.item.savedName!!))
                    return
                }
                if (existing != null && !existing.item.state.isTerminal) existing else {
                    // At most four unfinished incoming transfers at a time.
                    if (incoming.values.count { !it.item.state.isTerminal } >= 4) {
                        fireAndForget(RemoteFileMessage.Reject(id, RemoteFileFailure.busy))
                        return
                    }
                    Incoming(
                        RemoteFileTransferItem(
                            id = id,
                            direction = RemoteFileTransferDirection.Incoming,
                            name = RemoteFileNaming.sanitized(name),
                            size = size,
                            transferred = 0,
                            state = RemoteFileTransferState.Preparing,
                        ),
                    ).also { if (id !in order) order.add(id) }
                }
            }
        }
        // Closes any output left from an earlier offer for this id before the record is reset.
        closeOutput(record)
        record.item = record.item.copy(
            name = if (role is RemoteFileTransferRole.Host) RemoteFileNaming.sanitized(name) else record.item.name,
            size = size,
            state = RemoteFileTransferState.Preparing,
        )
        record.sha256 = sha256
        // The record is stored before the size check because rejectIncoming returns early for ids
        // missing from the map.
        incoming[id] = record
        notifyChange()
        // Offers larger than 2 GiB are refused.
        if (size > 2_147_483_648L) {
            rejectIncoming(id, RemoteFileFailure.tooLarge)
            return
        }
        val prepared = withContext(blocking) { preparePartial(id, size, sha256) }
        val current = incoming[id]
        // preparePartial runs on the blocking dispatcher, so the link may have reconnected or the
        // transfer changed state meanwhile. Then the opened output is closed and the result
        // dropped, and a record still in Preparing falls back to WaitingForConnection.
        if (linkEpoch != epoch || current == null || current.item.state != RemoteFileTransferState.Preparing) {
            prepared.getOrNull()?.output?.let { runCatching { it.close() } }
            if (current != null && current.item.state == RemoteFileTransferState.Preparing) {
                current.item = current.item.copy(state = RemoteFileTransferState.WaitingForConnection)
                notifyChange()
            }
            return
        }
        prepared.exceptionOrNull()?.let { failure ->
            rejectIncoming(id, failure(failure))
            return
        }
        val result = prepared.getOrThrow()
        current.output = result.output
        current.digest = result.digest
        // Resuming starts at the existing partial length, so expected, resumedFrom and transferred
        // all begin at that offset.
        current.expected = result.offset
        current.resumedFrom = result.offset
        current.startedAt = now()
        current.item = current.item.copy(
            transferred = result.offset,
            state = RemoteFileTransferState.Transferring,
        )
        notifyChange()
        fireAndForget(RemoteFileMessage.Accept(id, result.offset))
        // The partial file already holds every byte, for example a size-0 offer at offset 0, so no
        // chunk will arrive to trigger finalizing.
        if (result.offset == size) finalizeIncoming(id)
    }

    private fun rejectIncoming(id: UUID, reason: RemoteFileFailure) {
        val record = incoming[id] ?: return
        record.item = record.item.copy(state = RemoteFileTransferState.Failed(reason))
        fireAndForget(RemoteFileMessage.Reject(id, reason))
        emitDiagnostic(record, reason.value)
        notifyChange()
    }

    private suspend fun receiveChunk(id: UUID, offset: Long, payload: ByteArray) {
        val record = incoming[id] ?: return
        val output = record.output ?: return
        if (record.item.state != RemoteFileTransferState.Transferring) return
        // Chunks must arrive strictly in order and stay within size. With expected 4096, a chunk
        // at 8192 fails the transfer.
        if (offset != record.expected || offset + payload.size > record.item.size) {
            failIncoming(id, RemoteFileFailure.protocolError, notifyPeer = true)
            return
        }
        try {
            output.write(payload)
        } catch (exception: Exception) {
            failIncoming(
                id,
                if (failure(exception) == RemoteFileFailure.diskFull) RemoteFileFailure.diskFull
                else RemoteFileFailure.ioError,
                notifyPeer = true,
            )
            return
        }
        // The digest is updated only after a successful write, so it covers exactly the bytes on
        // disk.
        record.digest.update(payload)
        record.expected += payload.size
        record.item = record.item.copy(transferred = record.expected)
        if (record.expected == record.item.size) finalizeIncoming(id) else notifyProgress()
    }

    private suspend fun finalizeIncoming(id: UUID) {
        val record = incoming[id] ?: return
        closeOutput(record)
        if (hex(record.digest.digest()) != record.sha256) {
            failIncoming(id, RemoteFileFailure.hashMismatch, notifyPeer = true)
            return
        }
        record.item = record.item.copy(state = RemoteFileTransferState.Verifying)
        notifyChange()
        val deliveredName = record.item.name
        val saved = withContext(blocking) {
            runCatching { storage.deliver(partialFile(id), deliveredName) }
        }.getOrElse { failure ->
            failIncoming(id, failure(failure), notifyPeer = true)
            return
        }
        metaFile(id).delete()
        // Delivery suspended, so the record may have been replaced or failed meanwhile. Only the
        // same record still in Verifying is marked Done.
        if (incoming[id] !== record || record.item.state != RemoteFileTransferState.Verifying)
            return
        record.item = record.item.copy(
            state = RemoteFileTransferState.Done,
            savedName = saved.savedName,
            localUri = saved.localUri,
        )
        fireAndForget(RemoteFileMessage.Done(id, RemoteFileNaming.sanitized(saved.savedName)))
        emitDiagnostic(record, "done")
        notifyChange()
    }

    private class Prepared(
        val output: RandomAccessFile,
        val digest: MessageDigest,
        val offset: Long,
    )

}
