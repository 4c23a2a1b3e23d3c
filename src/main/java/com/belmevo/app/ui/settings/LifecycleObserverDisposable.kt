/*
 * Creates a Compose dispose handle that detaches the given observer from the owner's lifecycle, so
 * it stops receiving events after the effect leaves composition.
 */
package com.belmevo.app.ui.settings

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

// Helper: remove lifecycle observer on dispose
internal fun removeLifecycleObserver(lifecycleOwner: LifecycleOwner, observer: LifecycleEventObserver): DisposableEffectResult =
    object : DisposableEffectResult {
        override fun dispose() {
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }
