package com.belmevo.app.ui.cursor

import org.json.JSONObject

/**
 * Missing, JSON null and blank values all give null.
 */
fun JSONObject.stringOrNull(key: String): String? =
    if (has(key) && !isNull(key)) optString(key).takeIf { it.isNotBlank() } else null

fun CursorPendingSend.mergePersisted(incoming: CursorPendingSend): CursorPendingSend {
    // A newer reset generation wins, keeping only how this row was created.
    if (incoming.resetCount > resetCount) {
        return incoming.copy(create = create, originPaperId = originPaperId)
    }
    // An older reset generation only contributes its hidden flag.
    if (incoming.resetCount < resetCount) {
        return copy(hidden = hidden || incoming.hidden)
    }
    // Once sealed or submitted, or bound here while incoming still waits for binding, the local
    // session, revision and binding state win.
    val sealed = sealedBody != null || submitted
    val bindingStarted = !waitingForBinding && incoming.waitingForBinding
    val keepLocal = sealed || bindingStarted
    return incoming.copy(
        paperId = if (paperId == receipt?.canonicalSessionId) paperId else incoming.paperId,
        sessionId = if (keepLocal) sessionId else incoming.sessionId,
        capabilityRevision = if (keepLocal) capabilityRevision else incoming.capabilityRevision,
        create = create,
        attachments = if (sealed) attachments else (attachments + incoming.attachments).distinctBy { it.id },
        sealedBody = sealedBody ?: incoming.sealedBody,
        submitted = submitted || incoming.submitted,
        receipt = incoming.receipt?.let { receipt?.merge(it) ?: it } ?: receipt,
        waitingForBinding = if (keepLocal) waitingForBinding else incoming.waitingForBinding,
        sourceDeviceId = sourceDeviceId.ifBlank { incoming.sourceDeviceId },
        preparingAttachments = preparingAttachments && incoming.preparingAttachments,
        originPaperId = originPaperId,
        deliveryAttempt = if (sealedBody != null) deliveryAttempt else incoming.deliveryAttempt,
    )
}
