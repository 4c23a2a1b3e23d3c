/*
 * Compose disposal hook that detaches a lifecycle observer from its owner, then cancels the voice
 * view model's work for the given streaming owner.
 */
package com.belmevo.app.ui.cursor

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.belmevo.app.ui.cc.AgentComposeVoiceViewModel
import com.belmevo.app.voice.StreamingVoiceOwner

internal class VoiceObserverDispose(
  private val lifecycleOwner: LifecycleOwner,
  private val observer: LifecycleEventObserver,
  private val voiceVm: AgentComposeVoiceViewModel,
  private val owner: StreamingVoiceOwner
) : DisposableEffectResult {
  override fun dispose() {
    lifecycleOwner.lifecycle.removeObserver(observer)
    voiceVm.cancel(owner)
  }
}
