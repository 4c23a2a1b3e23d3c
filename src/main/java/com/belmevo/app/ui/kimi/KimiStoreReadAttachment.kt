/*
 * Reads a photo or file from a Uri and turns it into a Kimi attachment JSON block for the engine's
 * wire format.
 */
package com.belmevo.app.ui.kimi

import android.net.Uri
import com.belmevo.app.ui.chat.ManagedAgentAttachmentPolicy
import com.belmevo.app.ui.chat.ManagedAgentAttachmentReader
import org.json.JSONObject

internal suspend fun KimiStore.readAttachmentBlock(photo: Boolean, uri: Uri): JSONObject {
    // Non-photo reads are capped at 4 * 1024 * 1024 = 4,194,304 bytes.
    val file = if (photo) ManagedAgentAttachmentReader.photo(context, uri) else ManagedAgentAttachmentReader.read(context, uri, 4 * 1024 * 1024)
    // A null block throws IllegalStateException("unsupported_attachment").
    return checkNotNull(ManagedAgentAttachmentPolicy.kimiBlock(engine.wire, file.name, file.mime, file.bytes)) { "unsupported_attachment" }
}
