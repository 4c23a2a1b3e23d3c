package com.belmevo.app.ui.cc

import com.belmevo.app.ui.chat.PendingAttachment

import java.util.concurrent.CancellationException

/**
 * Branch logic of `AgentComposeBar`: draft restore, failed-upload retry and
 * send gating. Everything here is either pure or takes injected suspend
 * dependencies.
 */
object AgentComposeSendPolicy {

    /** Draft to show after deleting a history row. */
    fun textAfterDelete(deletedText: String, currentDraft: String): String =
        AgentSendFailurePolicy.composerAfterDelete(deletedText, currentDraft)

    /** Items of `restored` whose ids are not already present in `current`. */
    fun restoredAttachments(
        restored: List<PendingAttachment>,
        current: List<PendingAttachment>,
    ): List<PendingAttachment> {
        // Only ids from current are matched, so duplicates within restored are both kept.
        val existing = current.map { it.id }.toSet()
        return restored.filter { it.id !in existing }
    }

    /**
     * Re-upload every given failed attachment, then fire [send] ONLY if all
     * of them now carry an uploadedUrl. Re-upload failure flips that one item
     * back to failed and aborts the send.
     *
     * @param failed items needing re-upload.
     * @param upload suspend uploader returning the url, or null on failure.
     * @param patch applies an edit to the item with the given id.
     * @param send invoked once when every attachment is ready. A CancellationException
     *   from the uploader is rethrown, never swallowed into a failed-item flip.
     * @return true when the send was fired.
     */
    suspend fun reuploadFailedThenSend(
        failed: List<PendingAttachment>,
        upload: suspend (PendingAttachment) -> String?,
        patch: (id: String, transform: (PendingAttachment) -> PendingAttachment) -> Unit,
        send: () -> Unit,
    ): Boolean {
        var allUploaded = true
        // Every item is retried, one after another, even after an earlier one fails, so all
        // failures are flagged in a single pass.
        failed.forEach { a ->
            // Show a fresh spinner before the retry.
            patch(a.id) { it.copy(uploading = true, failed = false) }
            val url = try {
                upload(a)
            } catch (c: CancellationException) {
                // Rethrown before the generic catch below, so coroutine cancellation aborts the
                // whole retry instead of being recorded as a failed upload.
                throw c
            } catch (_: Exception) {
                null
            }
            if (url != null) {
                patch(a.id) { it.copy(uploading = false, uploadedUrl = url, failed = false) }
            } else {
                patch(a.id) { it.copy(uploading = false, failed = true) }
                allUploaded = false
            }
        }
        // Send fires at most once, after the loop. An empty list leaves allUploaded true, so send
        // fires and true is returned.
        if (allUploaded) send()
        return allUploaded
    }

    /**
     * Whether the composer will surface a send affordance for the current
     * draft.
     *
     * ownerUploads: non-blank text or any attachment at all.
     *
     * Otherwise: (non-blank text OR an attachment that is uploaded or failed)
     * AND nothing still uploading.
     */
    fun hasContent(
        text: String,
        attachments: List<PendingAttachment>,
        ownerUploads: Boolean,
    ): Boolean =
        if (ownerUploads) {
            // Here attachments count even while still uploading or failed.
            text.isNotBlank() || attachments.isNotEmpty()
        } else {
            (text.isNotBlank() || attachments.any { it.uploadedUrl != null || it.failed }) &&
                attachments.none { it.uploading }
        }

    /** Excess beyond [limit], or null at or below it. */
    fun overLimit(count: Int, limit: Int = 5): Int? =
        (count - limit).takeIf { it > 0 }
}
