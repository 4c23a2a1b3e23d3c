/*
 * Returns a dispose handle that clears the view model's status message once the enclosing Compose
 * effect is disposed.
 */
package com.belmevo.app.ui.settings

import androidx.compose.runtime.DisposableEffectResult

// Helper: clear status message on dispose
internal fun SettingsViewModel.clearStatusMessageOnDispose(): DisposableEffectResult =
    object : DisposableEffectResult {
        override fun dispose() {
            clearStatusMessage()
        }
    }
