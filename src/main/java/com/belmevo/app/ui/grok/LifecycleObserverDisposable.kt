/*
 * Removes a lifecycle observer when the enclosing Compose effect is disposed, so an observer
 * registered in a DisposableEffect does not outlive it.
 */
package com.belmevo.app.ui.grok

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class LifecycleObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
