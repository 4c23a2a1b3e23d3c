/*
 * Turns voice capture notices from a flow into short toasts. Each notice kind maps to one
 * localized message, and notices are shown only while the screen reports itself visible.
 */
package com.belmevo.app.ui.home

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.State
import com.belmevo.app.util.L10n
import com.belmevo.app.voice.VoiceCaptureManager
import kotlinx.coroutines.flow.FlowCollector

/**
 * 语音提示
 */
internal class HomeVoiceNoticeCollector(
    private val context: Context,
    private val visibleNow: State<Boolean>,
) : FlowCollector<VoiceCaptureManager.Notice> {
    override suspend fun emit(value: VoiceCaptureManager.Notice) {
        // Notices that arrive while hidden are dropped, not queued; the State is read at emission
        // time, so it reflects the latest visibility.
        if (!visibleNow.value) return
        // The when is an exhaustive expression over the enum, so a new Notice value needs a
        // mapping here before the code compiles.
        val message = when (value) {
            VoiceCaptureManager.Notice.NO_PERMISSION -> L10n.voiceNoPermission
            VoiceCaptureManager.Notice.TRANSCRIBE_TIMEOUT -> L10n.voiceTranscribeTimeout
            VoiceCaptureManager.Notice.NETWORK_ERROR -> L10n.voiceNetworkError
            VoiceCaptureManager.Notice.MAX_DURATION_REACHED -> L10n.voiceMaxDuration
            VoiceCaptureManager.Notice.RECORDING_TOO_SHORT -> L10n.voiceTooShort
            VoiceCaptureManager.Notice.NO_SPEECH -> L10n.voiceNoSpeech
            VoiceCaptureManager.Notice.DELIVERY_FAILED -> L10n.voiceDeliveryFailed
            VoiceCaptureManager.Notice.DELIVERY_RECOVERED -> L10n.voiceDeliveryRecovered
            VoiceCaptureManager.Notice.NO_LIVE_SESSION -> L10n.voiceNoSessionShort
        }
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
    }
}
