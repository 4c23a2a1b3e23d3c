/*
 * Cleanup result for a Compose DisposableEffect that detaches a lifecycle observer and stops the
 * voice work tied to one owner.
 */
package com.belmevo.app.ui.grok

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

import com.belmevo.app.ui.cc.AgentComposeVoiceViewModel
import com.belmevo.app.voice.StreamingVoiceOwner

/** On dispose, removes the lifecycle observer and cancels this owner's voice work. */
internal class VoiceObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val voiceVm: AgentComposeVoiceViewModel,
    private val owner: StreamingVoiceOwner,
) : DisposableEffectResult {
    override fun dispose() {
        // After removal, later lifecycle events no longer reach this observer.
        lifecycleOwner.lifecycle.removeObserver(observer)
        voiceVm.cancel(owner)
    }
}
