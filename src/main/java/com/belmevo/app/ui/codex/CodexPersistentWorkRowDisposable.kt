/*
 * A disposal result that removes the given observer from the owner's lifecycle, so the observer
 * stops getting lifecycle events once the effect is disposed.
 */
package com.belmevo.app.ui.codex

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

private class CodexPersistentWorkRowDisposable(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        owner.lifecycle.removeObserver(observer)
    }
}
