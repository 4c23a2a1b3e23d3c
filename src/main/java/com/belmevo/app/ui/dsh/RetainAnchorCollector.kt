/*
 * Collects nullable read anchors. For each non-null emission it calls retain with the policy, the
 * optional target, the list state, the key set and the store. It skips null emissions, and it does
 * not pass the anchor itself on.
 */
package com.belmevo.app.ui.dsh

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.State
import kotlinx.coroutines.flow.FlowCollector

internal class RetainAnchorCollector(
    private val reader: DshViewportPolicy,
    private val target: DshPaperScope?,
    private val list: LazyListState,
    private val currentKeySet: State<Set<String>>,
    private val store: DshStore,
) : FlowCollector<DshReadAnchor?> {
    override suspend fun emit(value: DshReadAnchor?) {
        if (value != null) {
            retain(reader, target, list, currentKeySet, store)
        }
    }
}
