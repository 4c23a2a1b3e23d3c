/*
 * Cleans up after voice capture: detaches the lifecycle observer, cancels the captured owner if
 * present, and may report inactive.
 */
package com.belmevo.app.ui.dsh

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.belmevo.app.ui.cc.AgentComposeVoiceViewModel
import com.belmevo.app.voice.StreamingVoiceOwner

private class VoiceOwnerDisposable(
  private val lifecycleOwner: LifecycleOwner,
  private val observer: LifecycleEventObserver,
  private val captured: StreamingVoiceOwner?,
  private val voice: AgentComposeVoiceViewModel,
  private val onActiveChange: (Boolean) -> Unit,
  private val latestOwnerDelegate: State<StreamingVoiceOwner?>,
) : DisposableEffectResult {
  override fun dispose() {
    lifecycleOwner.lifecycle.removeObserver(observer)
    captured?.let(voice::cancel)
    // Comparing with the latest owner stops a newer capture, started after this effect, from being
    // marked inactive.
    if (latestOwner.value == captured) onActiveChange(false)
  }
  private val latestOwner: State<StreamingVoiceOwner?> = latestOwnerDelegate
}
