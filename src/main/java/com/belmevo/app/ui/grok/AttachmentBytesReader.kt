package com.belmevo.app.ui.grok

import android.content.ContentResolver
import android.net.Uri

/** Reads an attachment's bytes; null when the resolver yields no stream. */
internal class AttachmentBytesReader(
    private val resolver: ContentResolver,
    private val uri: Uri,
) {
    /**
     * Reads the whole stream into memory. The use block closes it even if reading throws.
     */
    fun readBytes(): ByteArray? = resolver.openInputStream(uri)?.use { it.readBytes() }
}
