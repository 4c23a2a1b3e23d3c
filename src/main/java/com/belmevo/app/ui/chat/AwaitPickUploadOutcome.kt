package com.belmevo.app.ui.chat

import com.belmevo.app.websocket.MessageAttachment

// Takes the pending pick upload for the attachment's local file, if any, and waits for its result.
internal class AwaitPickUploadOutcome(private val viewModel: ChatViewModel) : suspend (MessageAttachment) -> String? {
    /**
     * Removing the entry consumes the pending upload, so a repeat call for that path yields null,
     * as does a missing local path.
     */
    override suspend fun invoke(attachment: MessageAttachment): String? =
        attachment.localPath?.let { localPath ->
            viewModel.outboxPickUploads.remove(localPath)?.let { deferred -> viewModel.awaitPickUpload(deferred) }
        }
}
