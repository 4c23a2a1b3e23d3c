/*
 * Reacts to a triple of list flags, unpacked as canScrollForward, scrolling and dragged, to switch
 * between reading and following. With more content below, the list at rest and no manual scroll
 * recorded, it calls beginReading. At the end of the list, with no drag and a manual scroll
 * recorded, it calls settleReading with the threshold, the scope and the navigation state. Any
 * other combination does nothing.
 */
package com.belmevo.app.ui.dsh

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.FlowCollector

internal class ReadingStateCollector(
    private val manualScroll: MutableState<Boolean>,
    private val reader: DshViewportPolicy,
    private val navigation: MutableState<Job?>,
    private val following: MutableState<Boolean>,
    private val target: DshPaperScope,
    private val list: LazyListState,
    private val currentKeySet: State<Set<String>>,
    private val store: DshStore,
    private val threshold: Int,
    private val ui: CoroutineScope,
    private val currentKeys: State<List<String>>,
    private val navigating: MutableState<Boolean>,
) : FlowCollector<Triple<Boolean, Boolean, Boolean>> {
    override suspend fun emit(value: Triple<Boolean, Boolean, Boolean>) {
        val (canScrollForward, scrolling, dragged) = value
        // For example, (true, false, false) with manualScroll false begins reading, while (true,
        // true, false) does nothing because the list is still moving.
        if (canScrollForward && !scrolling && (!isManualScrolling(manualScroll))) {
            beginReading(
                reader, navigation, manualScroll,
                following, target, list, currentKeySet, store,
            )
        } else if (!canScrollForward && !dragged && (isManualScrolling(manualScroll))) {
            // For example, (false, false, false) with manualScroll true settles reading, while the
            // same triple with manualScroll false is ignored.
            settleReading(
                reader, list, threshold, manualScroll,
                following, target, currentKeySet, store,
                ui, navigation, currentKeys, navigating,
            )
        }
    }
}
