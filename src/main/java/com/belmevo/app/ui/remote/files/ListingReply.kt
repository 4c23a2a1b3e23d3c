package com.belmevo.app.ui.remote.files

import java.util.UUID

/**
 * Serve one listing request. A failure becomes a typed `listFailed` reply instead of going
 * unanswered.
 */
internal suspend fun listingReply(
    requestId: UUID,
    browser: RemoteFileBrowsing,
    root: RemoteFileRoot,
    path: List<String>,
): RemoteFileMessage = try {
    RemoteFileMessage.Listing(requestId, browser.list(root, path))
} catch (exception: Exception) {
    // Only Exception subclasses are caught; an Error still propagates out of this function.
    RemoteFileMessage.ListFailed(requestId, RemoteFileTransferEngine.failure(exception))
}
