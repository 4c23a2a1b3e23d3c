/*
 * Shows voice notices as short toasts from two sources: VoiceNoticeCollector handles
 * streaming-voice notices, and collectVoiceNotices drains the view model's capture notices. Each
 * maps every enum value to an L10n string in an exhaustive when, so a new enum value must be given
 * a string before this compiles.
 */
package com.belmevo.app.ui.chat

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.State
import com.belmevo.app.util.L10n
import com.belmevo.app.voice.StreamingVoiceNotice
import com.belmevo.app.voice.VoiceCaptureManager
import kotlinx.coroutines.flow.FlowCollector

/** Shows streaming-voice notices as a short toast. */
internal class VoiceNoticeCollector(private val context: Context) :
    FlowCollector<StreamingVoiceNotice> {
    /**
     * Called once for each notice the collected flow emits; the toast is shown with the context
     * given at construction.
     */
    override suspend fun emit(value: StreamingVoiceNotice) {
        val text = when (value) {
            StreamingVoiceNotice.NO_PERMISSION -> L10n.voiceNoPermission
            StreamingVoiceNotice.NETWORK_ERROR -> L10n.voiceNetworkError
            StreamingVoiceNotice.LOCAL_SAVE_FAILED -> L10n.voiceHistSaveFailed
            StreamingVoiceNotice.NO_SPEECH -> L10n.voiceNoSpeech
            StreamingVoiceNotice.TIMEOUT -> L10n.voiceTranscribeTimeout
        }
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show()
    }
}

internal suspend fun collectVoiceNotices(
    viewModel: ChatViewModel,
    voiceCtx: android.content.Context,
    ccActive: State<Boolean>,
    codexActive: State<Boolean>,
    cursorActive: State<Boolean>
) {
    // Runs until the flow ends or the calling coroutine is cancelled. The three states are read
    // again for each notice, so a notice that arrives while any of them is true is dropped, not
    // deferred.
    viewModel.voiceNotices.collect { notice ->
        if (ccActive.value || codexActive.value || cursorActive.value) return@collect
        val message = when (notice) {
            VoiceCaptureManager.Notice.MAX_DURATION_REACHED -> L10n.voiceMaxDuration
            VoiceCaptureManager.Notice.TRANSCRIBE_TIMEOUT -> L10n.voiceTranscribeTimeout
            VoiceCaptureManager.Notice.NO_PERMISSION -> L10n.voiceNoPermission
            VoiceCaptureManager.Notice.NETWORK_ERROR -> L10n.voiceNetworkError
            VoiceCaptureManager.Notice.RECORDING_TOO_SHORT -> L10n.voiceTooShort
            VoiceCaptureManager.Notice.NO_SPEECH -> L10n.voiceNoSpeech
            VoiceCaptureManager.Notice.DELIVERY_FAILED -> L10n.voiceDeliveryFailed
            VoiceCaptureManager.Notice.DELIVERY_RECOVERED -> L10n.voiceDeliveryRecovered
            VoiceCaptureManager.Notice.NO_LIVE_SESSION -> L10n.voiceNoSessionShort
        }
        android.widget.Toast.makeText(voiceCtx, message, android.widget.Toast.LENGTH_SHORT).show()
    }
}
