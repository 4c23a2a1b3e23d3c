/*
 * Shows each streaming voice notice as a short toast with its localized text.
 */
package com.belmevo.app.ui.cc

import android.content.Context
import android.widget.Toast
import com.belmevo.app.util.L10n
import com.belmevo.app.voice.StreamingVoiceNotice
import kotlinx.coroutines.flow.FlowCollector

// 将语音通知映射为本地化文案并以 Toast 显示。
internal class VoiceNoticeToast(
    private val context: Context,
) : FlowCollector<StreamingVoiceNotice> {
    override suspend fun emit(value: StreamingVoiceNotice) {
        // The when is an expression without an else branch, so a new StreamingVoiceNotice value
        // with no branch here fails to compile.
        val msg = when (value) {
            StreamingVoiceNotice.NO_PERMISSION -> L10n.voiceNoPermission
            StreamingVoiceNotice.NETWORK_ERROR -> L10n.voiceNetworkError
            StreamingVoiceNotice.LOCAL_SAVE_FAILED -> L10n.voiceHistSaveFailed
            StreamingVoiceNotice.NO_SPEECH -> L10n.voiceNoSpeech
            StreamingVoiceNotice.TIMEOUT -> L10n.voiceTranscribeTimeout
        }
        // Toast.makeText needs a thread with a Looper, so the flow must be collected on one.
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
    }
}
