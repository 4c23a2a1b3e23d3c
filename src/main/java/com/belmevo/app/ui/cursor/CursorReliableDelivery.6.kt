package com.belmevo.app.ui.cursor

import com.belmevo.app.data.remote.QuanemexCloudAPI
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class CursorReliableDelivery @Inject constructor(
    private val api: QuanemexCloudAPI,
    private val store: CursorSessionStore
) {

    private suspend fun sendVoiceOwned(
        recordingId: String,
        paperId: String,
        text: String,
        revision: String,
        workspace: String = ""
    ): String {
        val account = accountId() ?: throw IllegalStateException("Cursor account unavailable")
        // Keyed only by recording, so repeating a call for the same recording reuses the stored
        // pending send instead of reserving a second one.
        val intentId = "cursor-voice:$recordingId"
        var send = store.loadPending(account).firstOrNull { it.intentId == intentId }
        if (send == null) {
            val provisional = CursorNewSessionAdoptPolicy.isProvisional(paperId)
            val draft = if (provisional) store.loadDraft(account, paperId) else null
            val originSessionId = draft?.stringOrNull("originSessionId")
            if (!provisional) {
                val session = api.getCursorSession(paperId).getJSONObject("session")
                    .let { CursorSession.fromJson(it) }
                // Checked before reservePending, so a rejected send leaves no pending record
                // behind.
                if (session.isDesktopAppThread) {
                    throw IllegalStateException("Open the CLI continuation before sending")
                }
            }
            val effectiveWorkspace = draft?.stringOrNull("workspace") ?: workspace
            if (provisional && effectiveWorkspace.isBlank()) {
                throw IllegalArgumentException("Cursor draft workspace unavailable")
            }
            val pending = CursorPendingSend(
                intentId = intentId,
                paperId = paperId,
                sessionId = when {
                    // With no origin session, a placeholder such as "cursor-new:cursor-voice:r1"
                    // is used and isNewSession is set.
                    provisional -> originSessionId ?: "cursor-new:$intentId"
                    else -> paperId
                },
                workspace = effectiveWorkspace,
                text = text,
                null,
                capabilityRevision = draft?.stringOrNull("capabilityRevision") ?: revision,
                isNewSession = provisional && originSessionId == null,
                voiceRecordingId = recordingId,
                sourceDeviceId = draft?.stringOrNull("sourceDeviceId").orEmpty(),
                createdAtMillis = System.currentTimeMillis()
            )
            send = store.reservePending(account, pending)
            if (!provisional) {
                // A failed binding fetch is ignored: sessionId falls back to paperId and
                // capabilityRevision to the given revision.
                val binding = runCatching { api.getCursorBinding(paperId) }.getOrNull()
                    ?.optJSONObject("binding")
                // Abandon if the active account changed while the binding was fetched.
                if (accountId() != account) return paperId
                send = store.updatePending(account, intentId) {
                    it.copy(
                        sessionId = binding?.stringOrNull("sessionId") ?: paperId,
                        sourceDeviceId = binding?.stringOrNull("sourceDeviceId").orEmpty(),
                        capabilityRevision = binding?.stringOrNull(
                            "capabilityRevision"
                        ) ?: revision
                    )
                } ?: return paperId
            }
        }
        // A submitted send that cannot retry is reconciled, never resubmitted; otherwise it is
        // submitted, as a retry if it was submitted before.
        if (send.submitted && !send.canRetry) reconcile(intentId)
        else submit(intentId, retry = send.submitted)
        resumeReadyDraft(send.paperId)
        // Reloaded because submit or reconcile may have changed the stored record.
        return (store.loadPending(account).firstOrNull { it.intentId == intentId } ?: send)
            .voicePaperId
    }

}
