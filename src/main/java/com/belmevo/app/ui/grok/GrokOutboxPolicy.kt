package com.belmevo.app.ui.grok

import com.belmevo.app.data.model.CCMedia
import com.belmevo.app.util.L10n

/**
 * Attachment-send policy for the Grok outbox.
 */
object GrokOutboxPolicy {
    const val MAX_ATTACHMENTS = 8

    const val UPLOAD_ATTEMPTS = 3

    private val UPLOAD_RETRY_DELAYS_MS = listOf(1_000L, 3_000L)
    private val HTTP_STATUS = Regex("""HTTP (\d{3})""")

    // A whole line holding a single markdown link; group 1 is the label.
    private val FILE_LINK_LINE = Regex("""(?m)^\[([^\]]*)]\(([^)\s]+)\)$""")
    /**
     * Applied before E2E_MARKER in visibleCaption, so a link pointing at an E2E marker keeps its
     * label while bare markers are removed.
     */
    private val E2E_LINK = Regex("""\[([^\]]*)]\(nexting-e2e-media:v1:[A-Za-z0-9_-]*\)""")
    private val E2E_MARKER = Regex("""quanemex-e2e-media:v1:[A-Za-z0-9_-]+""")
    private val IMAGE_MARKDOWN = Regex("""!\[[^\]]*]\(([^)]+)\)""")
    private val IMAGE_TOKEN = Regex("""\[Image #\d+]""")
    /**
     * Collapses the blank runs left by removed markup into a single blank line.
     */
    private val BLANK_RUN = Regex("""\n{3,}""")

    /**
     * Returns the overflow count past [MAX_ATTACHMENTS], or null when the selection fits.
     */
    fun overLimit(count: Int): Int? {
        // For example, 10 selected gives 2 and 8 selected gives null.
        val over = count - MAX_ATTACHMENTS
        return if (over > 0) over else null
    }

    /**
     * Admit as many of [picked] new attachments as still fit alongside [existing].
     */
    fun admit(existing: Int, picked: Int): Int =
        (MAX_ATTACHMENTS - existing).coerceAtLeast(0).coerceAtMost(picked)

    fun hasContent(text: String, attachmentCount: Int) =
        text.isNotBlank() || attachmentCount > 0

    fun classifyUploadError(message: String?): GrokUploadFailure {
        val status = message?.let(HTTP_STATUS::find)?.groupValues?.get(1)?.toIntOrNull()
        return when (status) {
            413 -> GrokUploadFailure.TOO_LARGE
            415 -> GrokUploadFailure.UNSUPPORTED
            401, 403 -> GrokUploadFailure.AUTH
            408, 429 -> GrokUploadFailure.TRANSIENT
            // A missing message or one without an "HTTP ddd" status counts as transient, so
            // unparseable errors are retried automatically.
            null -> GrokUploadFailure.TRANSIENT
            in 500..Int.MAX_VALUE -> GrokUploadFailure.TRANSIENT
            else -> GrokUploadFailure.REJECTED
        }
    }

    /** Returns a delay for an automatic retry, or null when no automatic retry applies. */
    fun uploadRetryDelayMs(attemptsSoFar: Int, failure: GrokUploadFailure): Long? =
        if (failure.transient && attemptsSoFar in 1..<UPLOAD_ATTEMPTS) {
            // With three attempts, attemptsSoFar 1 waits 1000 ms and 2 waits 3000 ms. Attempt 3
            // falls outside the range and gets null.
            UPLOAD_RETRY_DELAYS_MS.getOrNull(attemptsSoFar - 1)
        } else {
            null
        }

    /** True once every attachment has an uploaded URL. */
    fun readyToDispatch(outbox: GrokOutbox): Boolean =
        outbox.attachments.all { it.uploadedUrl != null }

    /**
     * Message text followed by one markdown link line per uploaded attachment.
     */
    fun payload(text: String, attachments: List<GrokOutboxAttachment>): String {
        // Attachments without an uploaded URL are skipped, so the payload only links finished
        // uploads.
        val files = attachments.mapNotNull { attachment ->
            val url = attachment.uploadedUrl ?: return@mapNotNull null
            // Dropping "]" keeps a filename from closing the link label early; other brackets are
            // left as they are.
            val name = attachment.filename.replace("]", "")
            val label = if (attachment.isImage) "![" else "["
            "$label$name]($url)"
        }.joinToString("\n")
        val body = text.trim()
        return when {
            // With no text, the result starts directly with the link lines and has no leading
            // blank line.
            body.isEmpty() -> files
            files.isEmpty() -> body
            else -> "$body\n\n$files"
        }
    }

    /** Retry needs every attachment to be either uploaded or still available locally. */
    fun canRetry(outbox: GrokOutbox?): Boolean =
        outbox == null ||
            outbox.attachments.none { it.uploadedUrl == null && it.localPath == null }

    fun failedActions(failure: String?, outbox: GrokOutbox?): List<GrokFailedAction> {
        val base = GrokSendFailurePolicy.actions(failure)
        // RETRY is dropped when an attachment has neither an uploaded URL nor a local copy to
        // upload again.
        return if (canRetry(outbox)) base else base - GrokFailedAction.RETRY
    }

    /**
     * Every delivery value other than "delivered", including null, still shows the outbox.
     */
    fun showsOutbox(outbox: GrokOutbox?, delivery: String?): Boolean =
        outbox != null && delivery != "delivered"

    /**
     * Presentation text for an undelivered outbox turn: the trimmed text followed by the
     * filenames of non-image attachments.
     */
    fun displayText(text: String, outbox: GrokOutbox?, delivery: String?): String {
        if (!showsOutbox(outbox, delivery)) return text
        // showsOutbox returned true, which requires a non-null outbox, so this never throws.
        val nonImages = requireNotNull(outbox).attachments
            .filterNot { it.isImage }
            .map { it.filename }
        return (listOf(outbox.text.trim()).filter { it.isNotEmpty() } + nonImages)
            .joinToString("\n")
    }

    /** Image previews for an undelivered outbox, preferring local files over HTTP(S) uploads. */
    fun displayMedia(media: List<CCMedia>?, outbox: GrokOutbox?, delivery: String?): List<CCMedia>? {
        if (!showsOutbox(outbox, delivery)) return media
        val localImages = requireNotNull(outbox).attachments.filter { it.isImage }.mapNotNull { attachment ->
            val localUrl = attachment.localPath?.let { "file://$it" }
            // A local file wins over the upload; non-HTTP(S) upload URLs yield no preview.
            val url = localUrl ?: attachment.uploadedUrl?.takeIf { isHttp(it) } ?: return@mapNotNull null
            CCMedia(
                attachment.id,
                url,
                attachment.filename,
                attachment.mimeType,
                null,
                url,
            )
        }
        // An empty result becomes null rather than an empty list.
        return localImages.ifEmpty { null }
    }

    /**
     * Image media for a delivered outbox. [keptPath] maps a local path to the copy that is
     * kept; without one, an HTTP(S) upload URL is used instead.
     */
    fun deliveredMedia(outbox: GrokOutbox, keptPath: (String) -> String? = { null }): List<CCMedia>? {
        val localImages = outbox.attachments.filter { it.isImage }.mapNotNull { attachment ->
            val cached = attachment.localPath?.let(keptPath)?.let { "file://$it" }
            val url = cached ?: attachment.uploadedUrl?.takeIf { isHttp(it) } ?: return@mapNotNull null
            CCMedia(
                null,
                url,
                attachment.filename,
                attachment.mimeType,
                null,
                cached,
            )
        }
        return localImages.ifEmpty { null }
    }

    /**
     * Merges the delivered outbox media into [block] and returns the local attachment paths
     * alongside it. This function deletes nothing; the caller owns those paths.
     */
    fun finalizeDelivered(
        block: GrokBlock,
        sentPath: (String) -> String?,
    ): Pair<GrokBlock, List<String>> {
        val outbox = block.outbox
        // Blocks that are not delivered come back unchanged with no paths to release.
        if (outbox == null || block.delivery != "delivered") return block to emptyList()
        // Local paths from all attachments are returned, images or not.
        val paths = outbox.attachments.mapNotNull { it.localPath }
        return block.copy(
            media = GrokCachePolicy.mergeMedia(deliveredMedia(outbox, sentPath), block.media),
        ) to paths
    }

    /**
     * Text without image markup, image tokens and E2E media markers; link labels are kept.
     */
    fun visibleCaption(text: String): String =
        text
            .replace(IMAGE_MARKDOWN, "")
            .replace(IMAGE_TOKEN, "")
            .replace(FILE_LINK_LINE) { it.groupValues[1] }
            .replace(E2E_LINK) { it.groupValues[1] }
            .replace(E2E_MARKER, "")
            .replace(BLANK_RUN, "\n\n")
            .trim()

    /**
     * Unknown or null codes return null.
     */
    fun failureCopy(code: String?): String? = when (code) {
        GrokUploadFailure.TOO_LARGE.code -> L10n.grokAttachmentTooLarge
        GrokUploadFailure.UNSUPPORTED.code -> L10n.grokAttachmentUnsupported
        GrokUploadFailure.AUTH.code -> L10n.grokAttachmentSignIn
        GrokUploadFailure.MISSING.code -> L10n.grokAttachmentMissing
        GrokUploadFailure.TRANSIENT.code,
        GrokUploadFailure.OFFLINE.code -> L10n.grokAttachmentUploadFailed
        "computer_offline" -> L10n.grokComputerOffline
        "attachment_unavailable" -> L10n.grokPromptImageUnavailable
        "encrypted_media_unavailable" -> L10n.grokEncryptedKeyUnavailable
        "too_many_images" -> L10n.grokAttachmentLimit
        "offline_expired" -> L10n.grokSendOfflineExpired
        "create_failed" -> L10n.grokCreateFailed
        else -> null
    }

    private fun isHttp(url: String) =
        url.startsWith("https://") || url.startsWith("http://")

}
