/*
 * Turns a raw string into a pending attachment file. If the string already encodes a pending file,
 * that file is read from the store and returned unchanged. Otherwise the string is treated as a
 * content URI, and its display name, media type and bytes (up to 25 MB) are read. Raster images
 * are re-encoded as JPEG before being saved.
 */
package com.belmevo.app.ui.cursor

import android.net.Uri
import android.provider.OpenableColumns
import com.belmevo.app.util.DisplayImageCompress
import java.io.ByteArrayOutputStream

/** Reuses an already stored pending file, or copies the content URI into the attachment store. */
internal suspend fun savePendingAttachment(
    viewModel: CursorConnectionViewModel,
    raw: String
): CursorPendingFile {
    CursorComposerRestore.pendingFile(raw)?.let { pending ->
        viewModel.store.readAttachment(pending)
        return pending
    }
    val uri = Uri.parse(raw)
    // The name falls back to "cursor-attachment" when the query returns null, has no row, or gives
    // a blank value.
    val displayName = viewModel.context.contentResolver.query(
        uri,
        arrayOf(OpenableColumns.DISPLAY_NAME),
        null,
        null,
        null
    )?.use { cursor ->
        if (cursor.moveToFirst()) cursor.getString(0) else null
    }?.takeIf(String::isNotBlank) ?: "cursor-attachment"
    val mediaType = viewModel.context.contentResolver
        .getType(uri)
        ?: "application/octet-stream"
    val raw = viewModel.context.contentResolver.openInputStream(uri)?.use { input ->
        val output = ByteArrayOutputStream()
        val buffer = ByteArray(64 * 1024)
        while (true) {
            val read = input.read(buffer)
            if (read < 0) break
            output.write(buffer, 0, read)
            // The check runs after each chunk, so reading stops once the total passes 26,214,400
            // bytes, and a file of exactly that size is accepted.
            require(output.size() <= 25 * 1024 * 1024) {
                "Cursor attachment exceeds 25 MB"
            }
        }
        output.toByteArray()
    } ?: throw IllegalArgumentException("Cursor attachment is unavailable")
    val isImage = CursorAttachmentMarkdown.isRasterImage(mediaType)
    // The media type is forced to image/jpeg so that it matches the re-encoded bytes.
    val bytes = if (isImage) DisplayImageCompress.displayJpeg(raw) else raw
    val uploadMediaType = if (isImage) "image/jpeg" else mediaType
    return viewModel.store.saveAttachment(bytes, displayName, uploadMediaType)
}
