/*
 * Compose calls dispose when the effect ends, which detaches the session view model.
 */
package com.belmevo.app.ui.codex

import androidx.compose.runtime.DisposableEffectResult

private class DetachOnDispose(
    private val viewModel: CodexSessionViewModel,
) : DisposableEffectResult {
    override fun dispose() {
        viewModel.detach()
    }
}
