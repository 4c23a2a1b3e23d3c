package com.belmevo.app.ui.remote

import androidx.compose.runtime.DisposableEffectResult

/** Cancels the dictation session when the effect is disposed. */
internal class RemoteDictationCancelDisposable(
    private val dictation: RemoteDictationCoordinator,
) : DisposableEffectResult {
    /**
     * Cancels rather than dismisses, unlike RemoteDictationDismissAction.
     */
    override fun dispose() {
        dictation.cancel()
    }
}
