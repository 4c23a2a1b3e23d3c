/*
 * Cleanup result for the reading effect. It first cancels any running navigation job, then calls
 * retain with the viewport policy, the optional target, the list state, the key set and the store.
 */
package com.belmevo.app.ui.dsh

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.Job

class DshReadingDisposable(
    private val navigation: MutableState<Job?>,
    private val reader: DshViewportPolicy,
    private val target: DshPaperScope?,
    private val list: LazyListState,
    private val currentKeySet: State<Set<String>>,
    private val store: DshStore,
) : DisposableEffectResult {
    override fun dispose() {
        currentNavigationJob(navigation)?.cancel()
        retain(reader, target, list, currentKeySet, store)
    }
}
