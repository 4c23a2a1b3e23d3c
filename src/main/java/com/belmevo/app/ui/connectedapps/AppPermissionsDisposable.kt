/*
 * Removes the stored observer from the stored lifecycle when the Compose disposable effect that
 * returned this object leaves composition.
 */
package com.belmevo.app.ui.connectedapps

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

internal class AppPermissionsDisposable(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    override fun dispose() {
        lifecycle.removeObserver(observer)
    }
}
