/*
 * Sends a voice transcript with no attachments; if the send reports failure, the transcript is
 * joined into the typed draft and voice mode is switched off so the words stay editable.
 */
package com.belmevo.app.ui.cursor

import androidx.compose.runtime.MutableState
import com.belmevo.app.voice.StreamingTranscriptAccumulator

internal suspend fun sendTranscriptDraft(
  onSend: suspend (String, List<String>) -> Boolean,
  transcript: String,
  text: MutableState<String>,
  voiceMode: MutableState<Boolean>
) {
  if (!onSend(transcript, emptyList())) {
    text.value = StreamingTranscriptAccumulator.joinDraft(text.value, transcript)
    voiceMode.value = false
  }
}
