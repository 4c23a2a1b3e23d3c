package com.belmevo.app.data.model

/**
 * Media attachment descriptor on a message.
 *
 * When [encrypted] is true, [e2eSessionId] names the session the media belongs to.
 */
data class CCMedia(
    val mediaId: String?,
    val url: String?,
    val filename: String?,
    val mimeType: String?,
    val sizeBytes: Long?,
    val thumbUrl: String? = null,
    val thumbMediaId: String? = null,
    val thumbnailUrl: String? = null,
    val thumbnailMediaId: String? = null,
    val encrypted: Boolean = false,
    val e2eSessionId: String? = null,
    val ref: String? = null,
    val state: String? = null,
    val reason: String? = null,
    val retryable: Boolean? = null,
    val width: Int? = null,
    val height: Int? = null,
    val expiresAt: String? = null,
    val kind: String? = null,
    /** Nested attachments. */
    val attachments: List<CCMedia>? = null,
    val attachmentsOnly: Boolean = false,
)
