/*
 * Rebuilds composer text and attachments from a sent payload whose last paragraph lists markdown
 * links. split separates that link block from the prompt. fromPayload restores the links as
 * attachments only when every url is a key of the remembered map or a phone media address, and
 * otherwise returns the whole payload as text. trim bounds the remembered map by entry count and
 * total bytes, and restoreThumbnail shrinks image bytes to a JPEG.
 */
package com.belmevo.app.ui.cc

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.belmevo.app.data.media.MediaUrlKind
import com.belmevo.app.ui.chat.PendingAttachment
import java.io.ByteArrayOutputStream
import kotlin.math.max

internal object AgentComposerRestorePolicy {

    internal data class Restore(
        val text: String,
        val attachments: List<PendingAttachment>,
    )

    data class Link(val name: String, val url: String, val image: Boolean)

    /**
     * Group 1 is an optional "!" marking an image, group 2 is the label, which may be empty, and
     * group 3 is a url with no whitespace.
     */
    private val LINK = Regex("""^(!?)\[([^\]]*)\]\((\S+)\)$""")

    fun trim(
        sent: LinkedHashMap<String, PendingAttachment>,
        maxEntries: Int,
        maxBytes: Long,
    ) {
        var bytes = sent.values.sumOf { it.bytes.size.toLong() }
        while (sent.isNotEmpty() && (sent.size > maxEntries || bytes > maxBytes)) {
            // A LinkedHashMap iterates in insertion order, so the first key is the oldest entry.
            val oldest = sent.keys.first()
            bytes -= sent.remove(oldest)?.bytes?.size?.toLong() ?: 0L
        }
    }

    fun restoreThumbnail(attachment: PendingAttachment): ByteArray {
        if (!attachment.isImage || attachment.bytes.isEmpty()) return byteArrayOf()
        return runCatching {
            var sample = 1
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(attachment.bytes, 0, attachment.bytes.size, bounds)
            // Keep doubling the sample size while the longer side stays at least 256 px.
            while (max(bounds.outWidth, bounds.outHeight) / (sample * 2) >= 256) sample *= 2
            // A 2000x1000 image leaves the loop at sample 4, so it decodes to about 500x250.
            val decoded = BitmapFactory.decodeByteArray(
                attachment.bytes,
                0,
                attachment.bytes.size,
                BitmapFactory.Options().apply { inSampleSize = sample },
            ) ?: return@runCatching byteArrayOf()
            ByteArrayOutputStream().use { output ->
                decoded.compress(Bitmap.CompressFormat.JPEG, 80, output)
                decoded.recycle()
                output.toByteArray()
            }
        }.getOrDefault(byteArrayOf())
    }

    /** Restores attachments only when every trailing link is known or points at phone media. */
    fun fromPayload(payload: String, remembered: Map<String, PendingAttachment>): Restore {
        val (prompt, links) = split(payload)
        if (links.isEmpty()) return Restore(payload, emptyList())
        // A single link that is neither remembered nor phone media drops all attachments.
        if (links.any { it.url !in remembered && !isPhoneMediaAddress(it.url) }) {
            return Restore(payload, emptyList())
        }
        val attachments = links.map { link ->
            remembered[link.url] ?: PendingAttachment(
                filename = link.name.ifBlank { if (link.image) "image" else "file" },
                mediaType = if (link.image) "image/*" else "application/octet-stream",
                bytes = byteArrayOf(),
                uploadedUrl = link.url,
                uploading = false,
            )
        }
        return Restore(prompt, attachments)
    }

    private fun isPhoneMediaAddress(url: String): Boolean =
        url.startsWith("quanemex-e2e-media:v1:") || MediaUrlKind.mediaHostUrl(url) != null

    /** Splits a trailing block of markdown links off the prompt; any non-link line keeps the payload whole. */
    fun split(payload: String): Pair<String, List<Link>> {
        val separator = payload.lastIndexOf("\n\n")
        // For "hi\n\n![a](u)" the prompt is "hi". With no blank line the prompt is empty and the
        // whole payload becomes the link block.
        val prompt = if (separator >= 0) payload.substring(0, separator) else ""
        val block = if (separator >= 0) payload.substring(separator + 2) else payload
        val links = block.split("\n").map {
            LINK.matchEntire(it.trim()) ?: return payload to emptyList()
        }.map { match ->
            Link(match.groupValues[2], match.groupValues[3], match.groupValues[1] == "!")
        }
        return prompt to links
    }
}
