package com.belmevo.app.ui.settings

/** Callback bound to a [VoiceHistoryViewModel] that calls its retry(). */
private class VoiceHistoryRetry(
    private val viewModel: VoiceHistoryViewModel,
) : () -> Unit {
    /**
     * Implementing invoke lets this object be passed as a plain () -> Unit.
     */
    override fun invoke() {
        viewModel.retry()
    }
}
