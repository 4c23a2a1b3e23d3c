package com.belmevo.app.ui.remote.files

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

class RemoteFileTaskEngine(
    internal val config: RemoteFileTaskEngineConfig,
    private val downloadStore: DownloadFileStore,
    private val blocking: CoroutineDispatcher,
    private val serial: CoroutineDispatcher,
    private val scope: CoroutineScope,
) : RemoteFileEndpoint {
    private var sender: RemoteFileSender? = null

    private var version: RemoteFileTransferProtocolVersion? = null

    private var versionSignal = CompletableDeferred<Unit>()

    private var closed = false

    suspend fun existingNames(directory: String, names: List<String>): List<String> =
        withContext(serial) {
            if (awaitVersion() != RemoteFileTransferProtocolVersion.V2) {
                throw RemoteFileTransferException(RemoteFileFailure.Unsupported)
            }
            if (directory.isEmpty()) throw RemoteFileTransferException(RemoteFileFailure.Forbidden)
            // Invalid wire names are dropped without error, and duplicates are removed before
            // batching. With an empty list no request is sent, but the version and directory
            // checks still apply.
            val clean = names.filter(RemoteFileNaming::isValidWireName).distinct()
            val found = mutableListOf<String>()
            // Names are queried in batches of at most 400 per request.
            for (chunk in clean.chunked(400)) {
                val reply = request { id ->
                    RemoteFileMessage.Exists(id, directory, chunk)
                } as? OpReply.Existing
                    ?: throw RemoteFileTransferException(RemoteFileFailure.ProtocolError)
                // A reply with no names list is a protocol error, not an empty result.
                val chunkFound = reply.names ?: throw RemoteFileTransferException(
                    RemoteFileFailure.ProtocolError,
                )
                found += chunkFound
            }
            found
        }

    suspend fun existingDownloads(names: List<String>): List<String> =
        withContext(blocking) { downloadStore.existingNames(names) }

    private suspend fun scan(path: String): List<RemoteFileScanItem> {
        val output = mutableListOf<RemoteFileScanItem>()
        var offset: Int? = 0
        while (offset != null) {
            // The lambda captures a fixed copy of the offset because the loop reassigns it.
            val start = offset
            val page = (request { id ->
                RemoteFileMessage.Scan(id, path, start)
            } as? OpReply.ScanPage)?.page
                ?: throw RemoteFileTransferException(RemoteFileFailure.ProtocolError)
            output += page.items
            // A null next offset ends paging.
            offset = page.nextOffset
        }
        return output
    }

    private suspend fun requireMutation(parent: String) {
        if (awaitVersion() != RemoteFileTransferProtocolVersion.V2) {
            throw RemoteFileTransferException(RemoteFileFailure.Unsupported)
        }
        if (parent.isEmpty()) throw RemoteFileTransferException(RemoteFileFailure.Forbidden)
    }

    private suspend fun awaitVersion(): RemoteFileTransferProtocolVersion {
        // This is checked before the sender, so a closed engine reports Unsupported rather than
        // ConnectionLost.
        if (closed) throw RemoteFileTransferException(RemoteFileFailure.Unsupported)
        if (sender == null) {
            throw RemoteFileTransferException(RemoteFileFailure.ConnectionLost)
        }
        version?.let { return it }
        // Waits at most requestTimeoutMillis for the version. If it is still null afterwards, a
        // cleared sender is reported as ConnectionLost; otherwise the wait is reported as Timeout.
        withTimeoutOrNull(config.requestTimeoutMillis) { versionSignal.await() }
        return version ?: throw RemoteFileTransferException(
            if (sender == null) {
                RemoteFileFailure.ConnectionLost
            } else {
                RemoteFileFailure.Timeout
            },
        )
    }
}
