/*
 * Turns each streaming-voice notice into a localized short toast on the given context.
 */
package com.belmevo.app.ui.grok

import android.content.Context
import android.widget.Toast

import com.belmevo.app.util.L10n
import com.belmevo.app.voice.StreamingVoiceNotice

import kotlinx.coroutines.flow.FlowCollector

/** Shows each streaming-voice notice as a short toast. */
internal class VoiceNoticeCollector(
    private val context: Context,
) : FlowCollector<StreamingVoiceNotice> {
    override suspend fun emit(notice: StreamingVoiceNotice) {
        // This when is an expression with no else branch, so it must cover every notice, and a new
        // notice will not compile until it gets a message here.
        val message = when (notice) {
            StreamingVoiceNotice.NO_PERMISSION -> L10n.voiceNoPermission
            StreamingVoiceNotice.NETWORK_ERROR -> L10n.voiceNetworkError
            StreamingVoiceNotice.LOCAL_SAVE_FAILED -> L10n.voiceHistSaveFailed
            StreamingVoiceNotice.NO_SPEECH -> L10n.voiceNoSpeech
            StreamingVoiceNotice.TIMEOUT -> L10n.voiceTranscribeTimeout
        }
        // One toast is shown per emitted notice.
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
    }
}
