/*
 * Holds one history attachment: its ref, load state, optional failure reason, retry flag, and
 * optional URL and filename.
 */
package com.belmevo.app.ui.grok

data class GrokHistoryAttachment(
    val ref: String,
    val state: GrokHistoryAttachmentState,
    val reason: String?,
    val retryable: Boolean,
    val url: String?,
    val filename: String?,
)
