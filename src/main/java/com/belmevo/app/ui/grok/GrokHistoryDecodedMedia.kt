package com.belmevo.app.ui.grok

/**
 * Per-turn media row decoded from a `grok.history` body.
 *
 * Carries the declared [state] verbatim; availability is not inferred
 * from `url != null`.
 */
data class GrokHistoryDecodedMedia(
    val ref: String,
    val state: String,
    val filename: String? = null,
    val mimeType: String? = null,
    val retryable: Boolean = false,
    val reason: String? = null,
    val url: String? = null,
    // Thumbnail URL, if one was declared.
    val thumbUrl: String? = null,
    val mediaId: String? = null,
    val encrypted: Boolean = false,
    val e2eSessionId: String? = null,
    val sizeBytes: Long? = null,
    val width: Int? = null,
    val height: Int? = null,
    // Null when no expiry was declared.
    val expiresAt: String? = null,
)
