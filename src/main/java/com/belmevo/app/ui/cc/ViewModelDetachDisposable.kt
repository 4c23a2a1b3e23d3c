/*
 * Detaches the session view model when the Compose effect holding this result is disposed.
 */
package com.belmevo.app.ui.cc

import androidx.compose.runtime.DisposableEffectResult

internal class ViewModelDetachDisposable(
    private val viewModel: CCSessionViewModel,
) : DisposableEffectResult {
    override fun dispose() = viewModel.detach()
}
