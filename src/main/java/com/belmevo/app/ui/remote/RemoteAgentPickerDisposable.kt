/*
 * Closes the picker model when the Compose effect that owns it is disposed.
 */
package com.belmevo.app.ui.remote

import androidx.compose.runtime.DisposableEffectResult

class RemoteAgentPickerDisposable(private val model: RemoteAgentPickerModel) : DisposableEffectResult {
    override fun dispose() {
        model.close()
    }
}
