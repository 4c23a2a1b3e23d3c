package com.belmevo.app.ui.dsh

import android.net.Uri
import com.belmevo.app.ui.chat.ManagedAgentAttachmentPolicy
import com.belmevo.app.ui.chat.ManagedAgentAttachmentReader
import org.json.JSONObject

/** Reads a picked photo or file and turns it into a DSH attachment block. */
internal suspend fun DshStore.readAttachment(photo: Boolean, uri: Uri): JSONObject {
    val file = if (photo) {
        ManagedAgentAttachmentReader.photo(context, uri)
    } else {
        // Non-photo files are read up to 6 MiB.
        ManagedAgentAttachmentReader.read(context, uri, 6291456)
    }
    // When dshBlock returns null, reading fails with dsh_unsupported_attachment instead of sending
    // an empty block.
    return ManagedAgentAttachmentPolicy.dshBlock(file.name, file.bytes)
        ?: error("dsh_unsupported_attachment")
}
