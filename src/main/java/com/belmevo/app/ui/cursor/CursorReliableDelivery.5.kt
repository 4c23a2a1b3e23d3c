package com.belmevo.app.ui.cursor

import com.belmevo.app.data.remote.AccountWorkOwner
import com.belmevo.app.data.remote.QuanemexCloudAPI
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope

@Singleton
class CursorReliableDelivery @Inject constructor(
    private val api: QuanemexCloudAPI,
    private val store: CursorSessionStore,
    private val scope: CoroutineScope,
    private val work: AccountWorkOwner
) {
    // Sends that are already submitted or still preparing attachments are left untouched.
    private fun updateCanonical(canonical: String?, revision: String?, current: CursorPendingSend): CursorPendingSend {
        if (current.submitted || current.preparingAttachments) return current
        return current.copy(
            canonicalSessionId = canonical,
            capabilityRevision = revision ?: current.capabilityRevision,
            waitingForCanonical = false
        )
    }

    suspend fun resumeReadyDraft(paperId: String) = work.run { resumeReadyDraftOwned(paperId) }

    private suspend fun resumeReadyDraftOwned(paperId: String) {
        val ownerId = accountId() ?: return
        // Takes the first pending send for this paper, matched as target or origin, and only if it
        // creates a session or started from a provisional paper.
        val send = store.loadPending(ownerId).firstOrNull {
            (it.paperId == paperId || it.originPaperId == paperId) &&
                (it.create || CursorNewSessionAdoptPolicy.isProvisional(it.originPaperId))
        } ?: return
        // Without a canonical session id in the receipt there is nothing to drain yet.
        val canonical = send.receipt?.canonicalSessionId
            ?: return
        // A failed binding fetch is swallowed and only leaves the revision null, so the draft is
        // still drained.
        val binding = runCatching { api.getCursorBinding(canonical) }.getOrNull()
        val bindingRevision = binding?.optJSONObject("binding")?.let { stringOrNull(it, "capabilityRevision") }
        // The active account may have changed while the binding was fetched.
        if (accountId() != ownerId) return
        drainWaiting(
            paperId = paperId,
            canonical = canonical,
            revision = bindingRevision
        )
    }

    suspend fun sendVoice(
        recordingId: String,
        paperId: String,
        text: String,
        revision: String,
        workspace: String = ""
    ): String = work.run { sendVoiceOwned(recordingId, paperId, text, revision, workspace) }
}
