/*
 * Builds Android share and view intents for an agent file preview. The local file is copied into a
 * fresh cache subdirectory and exposed through a FileProvider URI with a read grant. The open
 * intent reuses the share intent's copy and URI. The caller's isCurrent check runs before and
 * during the copy, so a preview that changes aborts it, and any failure deletes the partial copy.
 * A separate helper reads at most 8 MiB of the file as preview text.
 */
package com.belmevo.app.ui.codex

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.webkit.MimeTypeMap
import androidx.core.content.FileProvider
import com.belmevo.app.data.model.CCFilePreview
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.Locale
import java.util.UUID

internal fun agentFileShareIntent(
    context: Context,
    preview: CCFilePreview,
    isCurrent: () -> Boolean,
): Intent {
    check(isCurrent())
    // With no local file there is nothing to stream, so only the resolved or raw path is shared as
    // plain text.
    val source = preview.localPath ?: return Intent(Intent.ACTION_SEND)
        .setType("text/plain")
        .putExtra(Intent.EXTRA_TEXT, preview.resolvedPath ?: preview.path)
    val shareRoot = File(context.cacheDir, "agent-file-share").apply { mkdirs() }
    // Each call prunes share directories not modified in the last 24 hours, and a random UUID
    // subdirectory keeps names from colliding between requests.
    val cutoff = System.currentTimeMillis() - 24 * 60 * 60 * 1_000
    shareRoot.listFiles()
        ?.filter { it.lastModified() <= cutoff }
        ?.forEach(File::deleteRecursively)
    val directory = File(shareRoot, UUID.randomUUID().toString()).apply { mkdirs() }
    // Separators and control characters become underscores and the name is cut to 180 characters.
    // A blank name, ".", or ".." falls back to "file", so the copy always lands inside directory.
    val name = (preview.name ?: "")
        .replace(Regex("[/\\\\\\p{Cntrl}]"), "_")
        .take(180)
        .takeIf { it.isNotBlank() && it != "." && it != ".." } ?: "file"
    val destination = File(directory, name)
    try {
        FileInputStream(source).use { input ->
            FileOutputStream(destination).use { output ->
                val buffer = ByteArray(64 * 1024)
                while (true) {
                    // Checked before every 64 KiB block, so a switch to another preview stops a
                    // long copy early.
                    check(isCurrent()) { "preview_changed" }
                    val count = input.read(buffer)
                    if (count < 0) break
                    output.write(buffer, 0, count)
                }
            }
        }
        check(isCurrent()) { "preview_changed" }
        val uri = FileProvider.getUriForFile(
            context,
            "${context.packageName}.agentfiles",
            destination,
        )
        // The URI is also placed in ClipData, so the read-permission flag applies to it when the
        // intent is sent.
        return Intent(Intent.ACTION_SEND)
            .setType(agentFileMimeType(preview))
            .putExtra(Intent.EXTRA_STREAM, uri)
            .apply { clipData = ClipData.newRawUri(name, uri) }
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    } catch (error: Exception) {
        // The whole per-request directory is removed on any failure, including a preview_changed
        // check, before the error is rethrown.
        directory.deleteRecursively()
        throw error
    }
}

internal fun agentFileOpenIntent(
    context: Context,
    preview: CCFilePreview,
    isCurrent: () -> Boolean,
): Intent {
    require(preview.localPath != null)
    val sharedStream = agentFileShareIntent(context, preview, isCurrent)
    // The URI is taken from the share intent's ClipData, which holds the FileProvider URI whenever
    // localPath is set.
    val sharedUri = sharedStream.clipData?.getItemAt(0)?.uri
        ?: error("Required value was null.")
    return Intent(Intent.ACTION_VIEW)
        .setDataAndType(sharedUri, agentFileMimeType(preview))
        .apply { clipData = sharedStream.clipData }
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
}

/**
 * A declared MIME type is used unless it is blank or octet-stream. Otherwise the lowercased
 * extension is looked up, with usdz mapped explicitly and octet-stream as the final fallback.
 */
private fun agentFileMimeType(preview: CCFilePreview): String =
    preview.mimeType?.takeIf { it.isNotBlank() && it != "application/octet-stream" }
        ?: preview.name.orEmpty().substringAfterLast('.', "").lowercase(Locale.ROOT)
            .let { extension ->
                MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
                    ?: if (extension == "usdz") "model/vnd.usdz+zip"
                    else "application/octet-stream"
            }

internal fun boundedPreviewText(preview: CCFilePreview): CCFilePreview {
    val maximum = 8 * 1024 * 1024
    val source = preview.localPath?.let(::File) ?: return preview
    // The buffer reads one byte past the limit to detect longer files. For a 9 MiB file, count
    // stops at 8 MiB plus 1, the text keeps the first 8 MiB, and truncated is true.
    val buffer = ByteArray(maximum + 1)
    var count = 0
    FileInputStream(source).use { input ->
        while (count < buffer.size) {
            val read = input.read(buffer, count, buffer.size - count)
            if (read < 0) break
            count += read
        }
    }
    return preview.copy(
        text = buffer.decodeToString(0, minOf(count, maximum)),
        truncated = count > maximum,
    )
}
