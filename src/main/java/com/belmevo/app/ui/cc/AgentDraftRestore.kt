/*
 * Pairs a draft payload and attachments with a deferred Boolean result awaiting completion.
 */
package com.belmevo.app.ui.cc

import com.belmevo.app.ui.chat.PendingAttachment
import kotlinx.coroutines.CompletableDeferred

class AgentDraftRestore(
    val payload: String,
    val attachments: List<PendingAttachment> = emptyList()
) {
    val result = CompletableDeferred<Boolean>()
}
