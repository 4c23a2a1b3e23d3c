/*
 * Undoes window changes when a Compose effect is disposed: it restores the saved soft input mode
 * if one was recorded, then turns decor fitting back on.
 */
package com.belmevo.app.ui.remote

import android.view.Window

import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowCompat

internal class RemoteSessionWindowRestore(
    private val oldSoftInputMode: Int?,
    private val window: Window?,
) : DisposableEffectResult {
    override fun dispose() {
        oldSoftInputMode?.let { old ->
            window?.setSoftInputMode(old)
        }
        // Decor fitting is set to true whatever it was before; a null window skips both steps.
        window?.let { WindowCompat.setDecorFitsSystemWindows(it, true) }
    }
}
