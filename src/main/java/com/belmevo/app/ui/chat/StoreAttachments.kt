/*
 * Turns uploaded attachment parts into MessageAttachment records, writing each part's bytes to the
 * outbox under accountId.
 */
package com.belmevo.app.ui.chat

import com.belmevo.app.websocket.MessageAttachment
import kotlin.Pair

/**
 * The String in each pair is ignored; a missing uploadedUrl becomes an empty string.
 */
internal fun storeAttachments(accountId: String, vm: ChatViewModel, readyParts: List<Pair<PendingAttachment, String>>) = readyParts.map { (part, _) ->
    MessageAttachment(part.uploadedUrl ?: "", part.mediaType, part.filename, part.bytes.size.toLong(), part.width, part.height, vm.outbox.write(accountId, part.id, part.bytes))
}
