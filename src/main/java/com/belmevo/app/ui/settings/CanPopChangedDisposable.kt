package com.belmevo.app.ui.settings

import androidx.compose.runtime.DisposableEffectResult

// Helper: report that settings can no longer pop on dispose
private fun setCanPopSettings(onCanPopChanged: (Boolean) -> Unit): DisposableEffectResult =
    object : DisposableEffectResult {
        override fun dispose() {
            // Settings can no longer pop once this leaves composition, so report false.
            onCanPopChanged(false)
        }
    }
