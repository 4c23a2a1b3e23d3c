package com.belmevo.app.ui.cc

import com.belmevo.app.data.model.CCEntry
import com.belmevo.app.data.model.CCMedia
import com.belmevo.app.ui.codex.CodexMediaRecoveryPolicy
import com.belmevo.app.util.L10n

/**
 * Pure rules for Claude Code user messages carrying attachments.
 */
object CCUserAttachmentPolicy {
    /**
     * Any kind other than "file" counts as an image.
     */
    fun images(media: CCMedia?): List<CCMedia> = media?.attachments.orEmpty().filter { it.kind != "file" }

    fun fileNames(media: CCMedia?): List<String> =
        media
            ?.attachments
            .orEmpty()
            .filter { it.kind == "file" }
            .mapNotNull { it.filename?.takeIf(String::isNotBlank) }

    /** Sendable placeholder text for an attachments-only source message. */
    fun bubbleText(text: String, media: CCMedia?): String {
        // Without attachments the text is returned unchanged.
        if (media?.attachments.orEmpty().isEmpty()) return text
        return pendingBubbleText(
            typed = if (media?.attachmentsOnly == true) "" else text,
            hasFiles = fileNames(media).isNotEmpty(),
        )
    }

    /**
     * The placeholder appears only when nothing is typed and there are no file names to show.
     */
    fun pendingBubbleText(typed: String, hasFiles: Boolean): String =
        if (typed.isBlank() && !hasFiles) L10n.ccAttachmentOnly else typed

    /** Image rows reuse `ccCommittedBlockId` with an `#att<k>` suffix on the stable id. */
    fun imageRowId(stableId: String, k: Int, absoluteIndex: Int): String =
        ccCommittedBlockId("${stableId}#att$k", absoluteIndex)

    fun pendingImageRowId(bubbleId: String, k: Int): String = "$bubbleId#att$k"

    private fun hasAddress(media: CCMedia): Boolean =
        !(media.thumbUrl ?: media.url).isNullOrBlank()

    fun needsMedia(entry: CCEntry): Boolean = when (entry.kind) {
        "image" -> CodexMediaRecoveryPolicy.needsMedia(entry)
        "user_text" -> images(entry.media).any {
            // Only unaddressed images not reported gone need recovery; gone ones would otherwise
            // refetch endlessly.
            !hasAddress(it) && !reportedGone(it)
        }
        else -> false
    }

    /** A server-reported missing reference must stop triggering recovery fetches. */
    private fun reportedGone(media: CCMedia): Boolean =
        media.state == "unavailable" || media.state == "failed"

    fun sourceFailed(media: CCMedia?): Boolean =
        media?.let { !hasAddress(it) && reportedGone(it) } == true

    fun isToolImage(entry: CCEntry): Boolean =
        entry.kind == "image" && !entry.toolUseId.isNullOrEmpty()

    fun carriesMedia(entry: CCEntry): Boolean =
        entry.kind == "image" || (entry.kind == "user_text" &&
            !entry.media?.attachments.isNullOrEmpty())

    /**
     * User messages patch references only when the current entry still matches
     * the expected one apart from its media, and the incoming entry has the same
     * kind, text and (when both are known) uuid. Image rows defer to the Codex
     * identity policy.
     */
    fun refreshedMedia(expected: CCEntry, current: CCEntry, incoming: CCEntry): CCMedia? {
        if (current.kind != "user_text") {
            return CodexMediaRecoveryPolicy.refreshedMedia(expected, current, incoming)
        }
        // Everything except media must still equal the expected snapshot; any other change since
        // then cancels the patch.
        if (current.copy(media = null) !=
            expected.copy(media = null)
        ) return null
        // Uuids are compared only when both sides carry one, so a missing uuid on either side does
        // not block the patch.
        if (incoming.kind != current.kind ||
            incoming.text != current.text ||
            (incoming.uuid != null && current.uuid != null && incoming.uuid != current.uuid)
        ) return null
        val recoveredMedia = incoming.media ?: return null
        val currentAttachments = current.media?.attachments.orEmpty()
        val attachments = recoveredMedia.attachments ?: return null
        // Per attachment: keep an addressed current reference when the incoming
        // one has no address and is not reported gone.
        val merged = attachments.mapIndexed { index, attachment ->
            val existing = currentAttachments.getOrNull(index)
            when {
                existing == null -> attachment
                // Attachments pair up by index. An addressed current reference survives an
                // unaddressed incoming one unless the server reports it gone. The merged list
                // always has the incoming length.
                hasAddress(existing) && !hasAddress(attachment) &&
                    !reportedGone(attachment) -> existing
                else -> attachment
            }
        }
        // Returns null when merging changes nothing, so callers can skip no-op updates.
        return recoveredMedia.copy(attachments = merged)
            .takeIf { it != current.media }
    }
}
