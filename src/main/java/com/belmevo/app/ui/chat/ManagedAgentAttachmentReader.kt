package com.belmevo.app.ui.chat

import android.content.Context
import android.net.Uri
import com.belmevo.app.util.DisplayImageCompress
import com.belmevo.app.util.queryDisplayName
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Reads a picked photo or file for a managed agent's composer. */
object ManagedAgentAttachmentReader {
    /** A photo is re-encoded as a display JPEG, keeping its name with a .jpg ending. */
    suspend fun photo(context: Context, uri: Uri): ManagedAgentPickedFile = withContext(Dispatchers.IO) {
        val bytes = context.contentResolver.readUriBytes(uri) ?: error("attachment_unreadable")
        val name = queryDisplayName(context, uri)?.substringBeforeLast('.')?.ifBlank { null } ?: "photo"
        ManagedAgentPickedFile("$name.jpg", "image/jpeg", DisplayImageCompress.displayJpeg(bytes))
    }

    /** A file is read as it is; one larger than [limit] bytes is refused. */
    suspend fun read(context: Context, uri: Uri, limit: Int): ManagedAgentPickedFile = withContext(Dispatchers.IO) {
        val bytes = context.contentResolver.readUriBytes(uri) ?: error("attachment_unreadable")
        check(bytes.size <= limit) { "attachment_too_large" }
        val mime = context.contentResolver.getType(uri) ?: "application/octet-stream"
        ManagedAgentPickedFile(queryDisplayName(context, uri) ?: "file", mime, bytes)
    }
}
