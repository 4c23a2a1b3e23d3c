/*
 * Discards a failed outbox: restores its attachments on the IO dispatcher, deletes their cached
 * files, then may emit a draft restore.
 */
package com.belmevo.app.ui.grok

import com.belmevo.app.data.local.GrokTranscriptCache
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun GrokChatViewModel.discardFailedOutbox(account: String, outbox: GrokOutbox) {
    val failed = withContext(Dispatchers.IO) { RestoredAttachmentsLoader(outbox, account)(this) }
    GrokTranscriptCache.deleteOutboxAttachments(account, outbox.attachments.mapNotNull { it.localPath })
    // Cache cleanup runs for any account, but the draft goes back only if that account is still
    // active.
    if (account != accountId()) return
    if (outbox.text.isNotBlank() || failed.isNotEmpty()) {
        _draftRestores.emit(GrokDraftRestore(outbox.text, failed))
    }
}
