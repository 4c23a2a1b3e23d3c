/*
 * Teardown handed back from a Compose disposable effect: it detaches a lifecycle observer and
 * cancels a voice session.
 */
package com.belmevo.app.ui.chat

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.belmevo.app.ui.cc.AgentComposeVoiceViewModel
import com.belmevo.app.voice.StreamingVoiceOwner

/** Removes the lifecycle observer and cancels the voice session on dispose. */
private class VoiceObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val voiceVm: AgentComposeVoiceViewModel,
    private val owner: StreamingVoiceOwner,
) : DisposableEffectResult {
    /**
     * Runs when the effect leaves composition or its keys change, before any re-run sets things up
     * again.
     */
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
        voiceVm.cancel(owner)
    }
}
