/*
 * Ends a lifecycle observation when a Compose effect is disposed by removing the given observer
 * from the owner's lifecycle.
 */
package com.belmevo.app.ui.cc

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

private class LifecycleObserverDisposable(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() = owner.lifecycle.removeObserver(observer)
}
