package com.belmevo.app.ui.remote.files

import java.util.UUID

/** Build and send a listing request without waiting for its reply. */
internal suspend fun RemoteFileTransferEngine.sendListRequest(requestId: UUID, root: RemoteFileRoot, path: List<String>, epoch: Long) {
    val message = RemoteFileMessage.ListRequest(requestId, root, path)
    // Only LinkLost fails the waiter here; any other outcome leaves it pending until the reply
    // arrives.
    if (sendFileMessage(message, epoch) == RemoteFileTransferEngine.SendOutcome.LinkLost) {
        // The reply can no longer arrive, so fail the waiter for this request.
        failListWaiter(requestId, RemoteFileFailure.ConnectionLost)
    }
}
