/*
 * Builds a Compose dispose handle that, when its effect leaves composition, tells the settings
 * view model to stop observing with the same observer object.
 */
package com.belmevo.app.ui.settings

import androidx.compose.runtime.DisposableEffectResult

// Helper: remove cc presence observer on dispose
internal fun removeCcPresenceObserver(viewModel: SettingsViewModel, ccPresenceObserver: Any): DisposableEffectResult =
    object : DisposableEffectResult {
        override fun dispose() {
            viewModel.observeCcPresence(ccPresenceObserver, false)
        }
    }
