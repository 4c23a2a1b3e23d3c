/*
 * Sends a voice transcript for the target and, when the store answers KEEP_IN_DRAFT, passes the
 * text to keepInDraft instead.
 */
package com.belmevo.app.ui.dsh

import androidx.compose.runtime.MutableState
import com.belmevo.app.ui.chat.ManagedAgentVoiceSend

internal suspend fun sendVoiceTranscript(
  store: DshStore,
  transcript: String,
  target: DshCommandIdentity,
  voiceMode: MutableState<Boolean>,
) {
  val result = store.sendVoiceTake(transcript, target)
  if (result == ManagedAgentVoiceSend.Result.KEEP_IN_DRAFT) {
    keepInDraft(store, voiceMode, transcript, target)
  }
}
