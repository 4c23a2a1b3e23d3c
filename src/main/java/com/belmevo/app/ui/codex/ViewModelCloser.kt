/*
 * Adapts the view model's close call to a DisposableEffectResult returned from an effect.
 */
package com.belmevo.app.ui.codex

import androidx.compose.runtime.DisposableEffectResult

internal class ViewModelCloser(
    private val viewModel: CodexFilePreviewViewModel
) : DisposableEffectResult {
    override fun dispose() {
        viewModel.close()
    }
}
