/*
 * Rebuilds pending attachments from an outbox by reading each saved local copy from the transcript
 * cache for the account. The outbox order is kept.
 */
package com.belmevo.app.ui.grok

import com.belmevo.app.data.local.GrokTranscriptCache
import com.belmevo.app.ui.chat.PendingAttachment
import kotlinx.coroutines.CoroutineScope

internal class RestoredAttachmentsLoader(
    private val outbox: GrokOutbox,
    private val account: String,
) : suspend (CoroutineScope) -> List<PendingAttachment> {
    // Attachments whose local copy is missing are dropped.
    override suspend fun invoke(coroutineScope: CoroutineScope): List<PendingAttachment> {
        val restored =
            ArrayList<
                PendingAttachment,
            >()
        for (attachment in outbox.attachments) {
            // A null localPath and a null read both reach continue, so one missing file skips only
            // that attachment, not the whole list.
            val bytes =
                attachment
                    .localPath
                    ?.let {
                        GrokTranscriptCache
                            .readOutboxAttachment(
                                account,
                                it,
                            )
                    }
                    ?: continue
            // Id, filename, MIME type and uploaded URL carry over unchanged, and the final
            // argument is false for every restored entry.
            restored +=
                PendingAttachment(
                    attachment.id,
                    attachment.filename,
                    attachment.mimeType,
                    bytes,
                    attachment.uploadedUrl,
                    false,
                )
        }
        return restored
    }
}
