/*
 * Cleans up when a Compose disposable effect ends: it detaches the lifecycle observer, then tells
 * the view model the session is no longer in the foreground.
 */
package com.belmevo.app.ui.remote

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

internal class RemoteSessionLifecycleCleanup(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
    private val viewModel: RemoteSessionViewModel,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycle.removeObserver(observer)
        viewModel.foreground(false)
    }
}
