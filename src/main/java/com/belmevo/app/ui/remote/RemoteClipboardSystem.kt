/*
 * Moves clipboard payloads between the device clipboard and RemoteClipboardContent in both
 * directions. write sets plain text directly, or stores PNG bytes in a cache file and clips a
 * FileProvider URI for it. read looks only at the first clip item and returns text, a size-capped
 * PNG (re-encoding other image types), or an Empty, TooLarge or Unsupported result. File and
 * content resolver work runs on Dispatchers.IO.
 */
package com.belmevo.app.ui.remote

import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal object RemoteClipboardSystem {
    private const val DIRECTORY = "remote-clipboard"
    private const val LABEL = "Quanemex"
    private const val PNG_MIME = "image/png"
    /**
     * Raw read cap for non-PNG images before decoding; PNG sources use the 4 MiB limit instead.
     */
    private const val MAX_SOURCE_IMAGE_BYTES = 16 * 1024 * 1024

    /**
     * Returns false for unknown uniform types, for text content with null text, or when no
     * clipboard service exists. A PNG is written to disk before the service lookup, so a failed
     * lookup still leaves the file.
     */
    suspend fun write(context: Context, content: RemoteClipboardContent): Boolean {
        val clip = when (content.uniformType) {
            "public.utf8-plain-text" -> {
                val text = content.text ?: return false
                ClipData.newPlainText(LABEL, text)
            }
            "public.png" -> {
                val uri = withContext(Dispatchers.IO) { storePng(context, content) }
                ClipData(
                    ClipDescription(LABEL, arrayOf(PNG_MIME)),
                    ClipData.Item(uri)
                )
            }
            else -> return false
        }
        val manager = context.getSystemService(ClipboardManager::class.java) ?: return false
        manager.setPrimaryClip(clip)
        return true
    }

    private fun storePng(context: Context, content: RemoteClipboardContent): Uri {
        val directory = File(context.cacheDir, DIRECTORY).apply { mkdirs() }
        // Only the newest clipboard image is kept in the cache directory.
        directory.listFiles()?.forEach { it.delete() }
        // The name uses the first 16 characters of sha256, or the whole hash if it is shorter.
        val file = File(directory, "clipboard-${content.sha256.take(16)}.png")
        file.writeBytes(content.data)
        // The authority must match a FileProvider declared for the app; otherwise getUriForFile
        // throws.
        return FileProvider.getUriForFile(context, "${context.packageName}.agentfiles", file)
    }

    suspend fun read(context: Context): RemoteClipboardRead {
        val manager = context.getSystemService(ClipboardManager::class.java)
            ?: return RemoteClipboardRead.Unsupported
        val clip = manager.primaryClip ?: return RemoteClipboardRead.Empty
        if (clip.itemCount <= 0) return RemoteClipboardRead.Empty
        val item = clip.getItemAt(0)

        // Plain text takes priority over HTML and URIs; HTML-only items are flattened to text by
        // coerceToText.
        item.text?.let { return text(it.toString()) }
        if (item.htmlText != null) return text(item.coerceToText(context).toString())

        val uri = item.uri ?: return RemoteClipboardRead.Empty
        val description = clip.description
        // A text/uri-list type describes the URI itself rather than its content, so it is dropped
        // and the resolver is asked for the real type.
        val describedMime = if (description.mimeTypeCount > 0) {
            description.getMimeType(0)?.takeUnless { it == ClipDescription.MIMETYPE_TEXT_URILIST }
        } else {
            null
        }
        val mime = describedMime
            ?: withContext(Dispatchers.IO) { context.contentResolver.getType(uri) }
            ?: return RemoteClipboardRead.Unsupported

        if (mime.startsWith("image/")) {
            return withContext(Dispatchers.IO) { image(context, uri, mime) }
        }
        if (mime.startsWith("text/")) {
            val value = withContext(Dispatchers.IO) { item.coerceToText(context).toString() }
            return text(value)
        }
        return RemoteClipboardRead.Unsupported
    }

    private fun text(value: String): RemoteClipboardRead {
        if (value.isEmpty()) return RemoteClipboardRead.Empty
        val content = RemoteClipboardContent.text(value)
        // An empty string returns Empty before this check. The cap is 1,048,576 bytes of encoded
        // data.
        return if (content.data.size > 1024 * 1024) {
            RemoteClipboardRead.TooLarge
        } else {
            RemoteClipboardRead.Content(content)
        }
    }

    private fun image(context: Context, uri: Uri, mime: String): RemoteClipboardRead {
        // PNG bytes pass through unchanged, so their read cap equals the final 4 MiB cap. Other
        // formats get 16 MiB because re-encoding changes the size, and the PNG result is checked
        // again below.
        val sourceLimit = if (mime == PNG_MIME) {
            4 * 1024 * 1024
        } else {
            MAX_SOURCE_IMAGE_BYTES
        }
        val bytes = context.contentResolver.openInputStream(uri)
            ?.use { bounded(it, sourceLimit) }
            ?: return RemoteClipboardRead.Unsupported
        if (bytes.isEmpty()) return RemoteClipboardRead.Empty
        // bounded reads at most limit + 1 bytes, so any overflow shows up as a size above the
        // limit.
        if (bytes.size > sourceLimit) return RemoteClipboardRead.TooLarge
        val png = if (mime == PNG_MIME) bytes else reencodePng(bytes)
            ?: return RemoteClipboardRead.Unsupported
        if (png.size > 4 * 1024 * 1024) {
            return RemoteClipboardRead.TooLarge
        }
        return RemoteClipboardRead.Content(RemoteClipboardContent.png(png))
    }

    private fun bounded(input: InputStream, limit: Int): ByteArray {
        val output = ByteArrayOutputStream()
        val buffer = ByteArray(64 * 1024)
        while (output.size() <= limit) {
            // With a limit of 4,194,304, once that many bytes are stored, wanted is 1. If one more
            // byte arrives, the size becomes 4,194,305, the loop ends, and the caller reports
            // TooLarge.
            val wanted = minOf(buffer.size, limit + 1 - output.size())
            val read = input.read(buffer, 0, wanted)
            if (read < 0) break
            output.write(buffer, 0, read)
        }
        return output.toByteArray()
    }

    private fun reencodePng(source: ByteArray): ByteArray? {
        // Bytes that cannot be decoded yield null, which image reports as Unsupported.
        val bitmap = BitmapFactory.decodeByteArray(source, 0, source.size) ?: return null
        return try {
            ByteArrayOutputStream().also { output ->
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, output)
            }.toByteArray()
        } finally {
            // Frees the pixel memory after compressing, even if compress throws.
            bitmap.recycle()
        }
    }
}
