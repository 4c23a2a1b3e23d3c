/*
 * Collects lists of integers and starts a navigation for each emission when conditions allow. The
 * integer list is not read here; each emission only signals that navigation may be needed. A
 * navigation call receives the shared UI scope, the job holder, the list and key state, and the
 * policy's layoutMove value.
 */
package com.belmevo.app.ui.dsh

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.FlowCollector

internal class NavigationCollector(
    private val reader: DshViewportPolicy,
    private val manualScroll: MutableState<Boolean>,
    private val navigating: MutableState<Boolean>,
    private val ui: CoroutineScope,
    private val navigation: MutableState<Job?>,
    private val list: LazyListState,
    private val currentKeys: State<List<String>>,
    private val target: DshPaperScope,
    private val currentKeySet: State<Set<String>>,
    private val store: DshStore,
) : FlowCollector<List<Int>> {
    override suspend fun emit(value: List<Int>) {
        // Skipping while a manual scroll is recorded or another navigation is running keeps a
        // second navigation from overlapping the first.
        if (!isManualScrolling(manualScroll) && (!isNavigating(navigating))) {
            navigate(
                ui, navigation, reader, list, currentKeys,
                navigating, target, currentKeySet, store, reader.layoutMove(),
            )
        }
    }
}
