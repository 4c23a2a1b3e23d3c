/*
 * Ends a presence observation when the Compose effect is disposed, by calling observePresence with
 * the same observer and false.
 */
package com.belmevo.app.ui.cc

import androidx.compose.runtime.DisposableEffectResult

class PresenceDisposable(
    private val viewModel: ClaudeCodeViewModel,
    private val presenceObserver: Any,
) : DisposableEffectResult {
    override fun dispose() {
        viewModel.observePresence(presenceObserver, false)
    }
}
