/*
 * Ends a disposable effect by removing the observer from the owner's lifecycle, which is read from
 * the owner only when dispose runs.
 */
package com.belmevo.app.ui.connectedapps

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

private class ConnectedAppsDisposable(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        owner.lifecycle.removeObserver(observer)
    }
}
