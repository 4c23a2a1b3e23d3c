/*
 * Rebuilds pending attachments from saved draft entries by reading each file's bytes from the
 * outbox under the given account id. Each entry must carry a localPath. Results keep the input
 * order, skip unreadable files, and all share the one owner.
 */
package com.belmevo.app.ui.chat

import com.belmevo.app.data.subscription.SubscriptionAccount
import com.belmevo.app.websocket.MessageAttachment

internal class ComposerDraftRestore(
    private val files: List<MessageAttachment>,
    private val model: ChatViewModel,
    private val accountId: String,
    private val owner: SubscriptionAccount,
) {
    /** Reloads the draft's attachments from the outbox, skipping files whose bytes are gone. */
    fun restore(): List<PendingAttachment> = files.mapNotNull { file ->
        model.outbox.read(accountId, file.localPath!!)?.let { data ->
            PendingAttachment(
                bytes = data,
                filename = file.filename,
                mediaType = file.mediaType,
                width = file.width,
                height = file.height,
                owner = owner,
            )
        }
    }
}
