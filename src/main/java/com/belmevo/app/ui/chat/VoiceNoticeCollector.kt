package com.belmevo.app.ui.chat

import android.content.Context
import android.widget.Toast
import com.belmevo.app.util.L10n
import com.belmevo.app.voice.StreamingVoiceNotice
import kotlinx.coroutines.flow.FlowCollector

/** Shows streaming-voice notices as a short toast. */
private class VoiceNoticeCollector(private val context: Context) :
    FlowCollector<StreamingVoiceNotice> {
    /**
     * Toast needs a thread with a Looper, so this must be collected on such a thread, normally
     * main.
     */
    override suspend fun emit(value: StreamingVoiceNotice) {
        // An exhaustive when: a new notice value will not compile until it is mapped here.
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
