package com.belmevo.app.ui.remote

import androidx.compose.runtime.DisposableEffectResult

/** Cancels voice capture when the effect is disposed. */
internal class RemoteVoiceCancelDisposable(
    private val voice: RemoteVoiceInputCoordinator,
) : DisposableEffectResult {
    /**
     * Cancels instead of releasing, as a cancelled mic gesture does.
     */
    override fun dispose() {
        voice.cancel()
    }
}
