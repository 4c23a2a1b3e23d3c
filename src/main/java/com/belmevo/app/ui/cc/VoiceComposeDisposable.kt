/*
 * Cleans up after a compose-screen effect: on dispose it detaches the lifecycle observer, then
 * calls the voice view model's cancel for this owner.
 */
package com.belmevo.app.ui.cc

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.belmevo.app.voice.StreamingVoiceOwner

internal class VoiceComposeDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val voiceVm: AgentComposeVoiceViewModel,
    private val owner: StreamingVoiceOwner,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
        voiceVm.cancel(owner)
    }
}
