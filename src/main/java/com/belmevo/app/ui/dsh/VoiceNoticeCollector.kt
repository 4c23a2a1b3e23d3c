/*
 * Turns each streaming voice notice from a flow into a short toast with the matching localized
 * text.
 */
package com.belmevo.app.ui.dsh

import android.content.Context
import android.widget.Toast
import com.belmevo.app.util.L10n
import com.belmevo.app.voice.StreamingVoiceNotice
import kotlinx.coroutines.flow.FlowCollector

internal class VoiceNoticeCollector(private val context: Context) :
  FlowCollector<StreamingVoiceNotice> {
  override suspend fun emit(value: StreamingVoiceNotice) {
    // The when is used as a value, so a notice value without a branch here fails to compile.
    val message = when (value) {
      StreamingVoiceNotice.NO_PERMISSION -> L10n.voiceNoPermission
      StreamingVoiceNotice.NETWORK_ERROR -> L10n.voiceNetworkError
      StreamingVoiceNotice.LOCAL_SAVE_FAILED -> L10n.voiceHistSaveFailed
      StreamingVoiceNotice.NO_SPEECH -> L10n.voiceNoSpeech
      StreamingVoiceNotice.TIMEOUT -> L10n.voiceTranscribeTimeout
    }
    Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
  }
}
