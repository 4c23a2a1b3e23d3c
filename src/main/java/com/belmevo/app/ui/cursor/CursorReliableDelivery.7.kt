package com.belmevo.app.ui.cursor

import com.belmevo.app.data.local.VoiceRecordingDao
import com.belmevo.app.util.L10n
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class CursorReliableDelivery @Inject constructor(
    private val store: CursorSessionStore,
    private val voiceDao: VoiceRecordingDao,
) {
    // Mirrors the delivery state of a pending send onto its linked voice recording,
    // re-checking the active account after each suspension point.
    private suspend fun synchronizeVoice(
        account: String,
        intentId: String
    ) {
        if (accountId() != account) return
        val source = store.loadPending(account).firstOrNull { it.intentId == intentId } ?: return
        val recordingId = source.voiceRecordingId ?: return
        val recording = voiceDao.getById(recordingId) ?: return
        if (accountId() != account) return
        val terminalSent = source.receipt?.state in setOf(
            "acceptedByACP",
            "acceptedByDesktop",
            "completed",
        )
        // A send counts as failed unless it is still in flight (submitted, waiting or staging).
        val terminalFailed = source.receipt?.state == "failedBeforeHandoff" ||
            !(source.submitted || source.waitingForBinding || source.preparingAttachments)
        // Retry count and next-retry time are reset whatever the resulting status.
        voiceDao.insert(
            recording.copy(
                seriesName = source.voicePaperId,
                cursorProcessingStatus = when {
                    // Checked first because terminalFailed is also true for any accepted send no
                    // longer in flight; swapping would mark delivered recordings failed.
                    terminalSent -> "sent"
                    terminalFailed -> "failed"
                    else -> "confirming"
                },
                cursorFailureReason = if (terminalFailed) {
                    // The receipt error wins over the local failure; the localized default applies
                    // only when both are null.
                    source.receipt?.error ?: source.localFailure ?: L10n.cursorNotSent
                } else null,
                cursorNextRetryAt = null,
                cursorRetryCount = 0,
            ),
        )
    }

}
