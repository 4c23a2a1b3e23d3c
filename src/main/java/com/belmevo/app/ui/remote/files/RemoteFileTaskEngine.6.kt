package com.belmevo.app.ui.remote.files

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.withContext

class RemoteFileTaskEngine : RemoteFileEndpoint {

    private var version: RemoteFileTransferProtocolVersion? = null
    private val scope = CoroutineScope(SupervisorJob())
    // Runs the engine's operations one at a time.
    private val serial: CoroutineDispatcher = Dispatchers.IO.limitedParallelism(1)

    // Targets reported by the entries of the latest root listing.
    private var rootTargets: Set<String> = emptySet()

    suspend fun list(path: String, offset: Int): RemoteFilePage = withContext(serial) {
        // V1 goes to legacyList before any checks, so the path is not validated and offset is
        // ignored there.
        if (awaitVersion() == RemoteFileTransferProtocolVersion.V1) return@withContext legacyList(path)
        if (!RemoteFilePath.isValidWirePath(path) || offset < 0) {
            throw RemoteFileTransferException(RemoteFileFailure.invalidName, null)
        }
        val page = (request { id -> RemoteFileMessage.Ls(id, path, offset) } as? OpReply.Page)?.page
            ?: throw RemoteFileTransferException(RemoteFileFailure.protocolError, null)
        // Only a root listing (empty path) refreshes rootTargets, and each one replaces the whole
        // set. Listings of other paths leave it unchanged.
        if (path.isEmpty()) rootTargets = page.entries.mapNotNull(RemoteFileEntry::target).toSet()
        page
    }

    suspend fun parentPath(path: String): String? = withContext(serial) {
        // "a/b" gives "a", "a" gives "" (the root), and the root itself gives null.
        if (path.isEmpty()) null else path.substringBeforeLast('/', "")
    }

    suspend fun makeDirectory(parent: String, name: String): String = withContext(serial) {
        requireMutation(parent)
        if (!RemoteFileNaming.isValidWireName(name)) {
            throw RemoteFileTransferException(RemoteFileFailure.invalidName, null)
        }
        val done = request { id -> RemoteFileMessage.Mkdir(id, parent, name) } as? OpReply.OpDone
            ?: throw RemoteFileTransferException(RemoteFileFailure.protocolError, null)
        // Uses the name the reply reports when it has one, else the requested name.
        done.name ?: name
    }

    suspend fun rename(parent: String, from: String, to: String) {
        withContext(serial) {
            requireMutation(parent)
            if (!RemoteFileNaming.isValidWireName(from) || !RemoteFileNaming.isValidWireName(to)) {
                throw RemoteFileTransferException(RemoteFileFailure.invalidName, null)
            }
            request { id -> RemoteFileMessage.Rename(id, parent, from, to) }
        }
    }

    suspend fun delete(paths: List<String>) {
        withContext(serial) {
            // Deletion is only supported on V2.
            if (awaitVersion() != RemoteFileTransferProtocolVersion.V2) {
                throw RemoteFileOperationException(RemoteFileFailure.unsupported)
            }
            if (paths.isEmpty() || paths.any { it.isEmpty() }) {
                // An empty path is the root, which is never deleted.
                throw RemoteFileOperationException(RemoteFileFailure.forbidden)
            }
            try {
                // Delete in batches of 400 paths.
                paths.chunked(400).forEach { chunk ->
                    request(true) { id -> RemoteFileMessage.Delete(id, chunk) }
                }
            } catch (exception: RemoteFileOperationException) {
                throw exception
            } catch (exception: RemoteFileTransferException) {
                throw RemoteFileOperationException(exception.reason)
            }
        }
    }
}
