package com.belmevo.app.ui.grok

/**
 * One pending outbox attachment, with an optional [localPath] and [uploadedUrl].
 * [isImage] is true for image MIME types.
 */
data class GrokOutboxAttachment(
    val id: String,
    val filename: String,
    val mimeType: String,
    val localPath: String?,
    val uploadedUrl: String? = null,
) {
    /**
     * The prefix check is case-sensitive, so "Image/png" does not count as an image.
     */
    val isImage: Boolean get() = mimeType.startsWith("image/")
}
