package com.belmevo.app.ui.remote

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

/** Removes the lifecycle observer when the effect is disposed. */
internal class RemoteLifecycleObserverDisposable(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    /**
     * Must be given the same observer instance that was added, or that instance stays registered.
     */
    override fun dispose() {
        lifecycle.removeObserver(observer)
    }
}
