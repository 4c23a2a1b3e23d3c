/*
 * Passes an account's attachment bytes, keyed by attachment id, to the transcript cache's outbox
 * writer.
 */
package com.belmevo.app.ui.grok

import com.belmevo.app.data.local.GrokTranscriptCache

/**
 * Returns the cache's nullable result unchanged.
 */
fun stageWriteAttachment(account: String, attachmentId: String, bytes: ByteArray): String? =
    GrokTranscriptCache.writeOutboxAttachment(account, attachmentId, bytes)
