/*
 * Cleanup for a Compose disposable effect: when disposed, it calls setForeground(false) on the
 * view model.
 */
package com.belmevo.app.ui.remote

import androidx.compose.runtime.DisposableEffectResult

class MobilePrivacyHostDisposable(
    private val model: RemoteHostListViewModel,
) : DisposableEffectResult {
    override fun dispose() { model.setForeground(false) }
}
