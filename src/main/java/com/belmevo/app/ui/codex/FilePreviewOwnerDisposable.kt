/*
 * Disposing this Compose effect result clears the owner's ViewModelStore, releasing its view
 * models.
 */
package com.belmevo.app.ui.codex

import androidx.compose.runtime.DisposableEffectResult

internal class FilePreviewOwnerDisposable(
    private val owner: FilePreviewViewModelOwner
) : DisposableEffectResult {
    override fun dispose() {
        owner.viewModelStore.clear()
    }
}
