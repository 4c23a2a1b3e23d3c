/*
 * Cleans up a Compose lifecycle effect on disposal: it detaches the given lifecycle observer, then
 * marks the host-list view model as not visible.
 */
package com.belmevo.app.ui.remote

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

class RemoteHostListDisposableEffect(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
    private val viewModel: RemoteHostListViewModel,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycle.removeObserver(observer)
        viewModel.setVisible(false)
    }
}
