/*
 * Holds one media item's values: its ref, state, optional reason, retry flag, URLs, file details
 * and encryption fields.
 */
package com.belmevo.app.ui.grok

data class GrokHistoryMediaItemResult(
    val ref: String, val state: String, val reason: String?,
    val retryable: Boolean, val url: String?, val thumbUrl: String?, val filename: String?,
    val mimeType: String?, val mediaId: String?, val encrypted: Boolean, val e2eSessionId: String?,
)
