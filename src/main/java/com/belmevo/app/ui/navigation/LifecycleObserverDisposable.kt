/*
 * Detaches the given lifecycle observer from its owner's lifecycle when the disposable effect
 * holding this result leaves composition.
 */
package com.belmevo.app.ui.navigation

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/**
 * Removes the lifecycle observer when the effect leaves composition.
 */
class LifecycleObserverDisposable(private val lifecycleOwner: LifecycleOwner, private val observer: LifecycleEventObserver) : DisposableEffectResult {
    override fun dispose() {
        // After removal the observer gets no further events from this lifecycle.
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
