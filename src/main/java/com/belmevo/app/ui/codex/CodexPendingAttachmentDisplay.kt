/*
 * Turns a pending message payload into display text plus attachments. split strips link markup and
 * send markers, building one attachment per link in payload order. pendingRows calls split to add
 * one image row per media-backed image under a pending user block. bubble removes those same
 * media-backed images from the text bubble so each image is shown once.
 */
package com.belmevo.app.ui.codex

import com.belmevo.app.data.model.CCMedia
import java.util.Base64
import org.json.JSONObject

internal object CodexPendingAttachmentDisplay {
    const val PHONE_REFERENCE_PREFIX = "quanemex-e2e-media:v1:"
    /**
     * Group 1 is an optional "!" marking an image, group 2 is the label (escaped "\]" allowed, no
     * newlines), and group 3 is either an https URL ending at whitespace or ")" or a prefixed
     * reference of base64 characters.
     */
    private val link = Regex(
        """(!?)\[((?:\\\]|[^\]\n])*)]\((https://[^\s)]+|${Regex.escape(PHONE_REFERENCE_PREFIX)}[A-Za-z0-9_\-+/=]+)\)"""
    )
    /**
     * Matches HTML comment send markers so they never reach the visible text.
     */
    private val sendMarker = Regex("""<!--\s*quanemex-send:[^>]*-->""")

    fun split(payload: String): CodexPendingDisplay {
        val attachments = mutableListOf<CodexPendingAttachment>()
        // Each matched link is cut from the text and its attachment appended, so attachment order
        // follows link order.
        val withoutLinks = link.replace(payload) { match ->
            val isImage = match.groupValues[1] == "!"
            val filename = match.groupValues[2].replace("\\]", "]")
            val address = match.groupValues[3]
            attachments += attachment(filename = filename, isImage = isImage, address = address)
            ""
        }
        // Trims trailing spaces per line and collapses three or more newlines into one blank line,
        // closing the gaps left by removed links.
        val text = sendMarker.replace(withoutLinks, "")
            .lines()
            .joinToString("\n") { it.trimEnd() }
            .replace(Regex("""\n{3,}"""), "\n\n")
            .trim()
        return CodexPendingDisplay(text, attachments)
    }

    fun pendingRows(block: CodexBlock): List<CodexBlock> {
        // Only user blocks that have a delivery status are expanded; every other block passes
        // through unchanged.
        if (block.kind != CodexBlockKind.User || block.deliveryStatus == null) return listOf(block)
        val images = split(block.text).attachments.filter { it.isImage && it.media != null }
        if (images.isEmpty()) return listOf(block)
        // Image rows follow the original block with ids like "abc-image-0", "abc-image-1" when the
        // block id is "abc".
        return listOf(block) + images.mapIndexed { index, attachment ->
            CodexBlock(
                id = "${block.id}-image-$index",
                kind = CodexBlockKind.Image,
                text = attachment.filename,
                media = attachment.media,
            )
        }
    }

    fun bubble(display: CodexPendingDisplay): CodexPendingDisplay {
        // Uses the same filter as pendingRows, so the images drawn as separate rows are left out
        // of the bubble.
        val nonImages = display.attachments.filter { !(it.isImage && it.media != null) }
        if (display.text.isNotEmpty() || nonImages.isNotEmpty()) {
            return CodexPendingDisplay(display.text, nonImages)
        }
        // If the bubble would otherwise be empty, it shows the image filenames one per line
        // instead.
        val names = display.attachments.joinToString("\n") { it.filename }
        return CodexPendingDisplay(names, emptyList())
    }

    private fun attachment(filename: String, isImage: Boolean, address: String): CodexPendingAttachment {
        if (!address.startsWith(PHONE_REFERENCE_PREFIX)) {
            val safeName = filename.ifBlank { address.substringBefore('?').substringAfterLast('/') }
            val media = safeName.takeIf { isImage }?.let { CCMedia(null, address, it, null, null) }
            return CodexPendingAttachment(
                filename = safeName,
                isImage = isImage,
                media = media,
                address = address,
            )
        }
        // Phone references carry base64url-encoded JSON metadata after the prefix.
        val metadata = runCatching {
            // A bad base64 string or invalid JSON makes runCatching yield null, so the label name
            // is kept and no media is built.
            val json = Base64.getUrlDecoder().decode(address.removePrefix(PHONE_REFERENCE_PREFIX)).toString(Charsets.UTF_8)
            JSONObject(json)
        }.getOrNull()
        val safeName = metadata?.optString("filename")?.takeIf { it.isNotBlank() } ?: filename
        val mimeType = metadata?.optString("mimeType")?.takeIf { it.isNotBlank() }
        // Only https URLs from the metadata are used; any other value leaves the attachment
        // without media.
        val url = metadata?.optString("url")?.takeIf { it.startsWith("https://") }
        // An image MIME type marks the attachment as an image even when the link had no "!".
        val resolvedIsImage = isImage || mimeType?.startsWith("image/") == true
        return CodexPendingAttachment(
            filename = safeName,
            isImage = resolvedIsImage,
            media = if (resolvedIsImage && url != null) {
                CCMedia(null, url, safeName, mimeType, null, ref = address)
            } else {
                null
            },
            address = address,
            mimeType = mimeType,
        )
    }
}
