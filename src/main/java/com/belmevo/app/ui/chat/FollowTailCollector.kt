/*
 * Receives (didScroll, pinned) pairs and writes to followTail the scroll policy's decision on
 * whether following the tail should continue.
 */
package com.belmevo.app.ui.chat

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

internal class FollowTailCollector(
    private val followTail: MutableState<Boolean>
) : FlowCollector<Pair<Boolean, Boolean>> {
    override suspend fun emit(value: Pair<Boolean, Boolean>) {
        val (didScroll, pinned) = value
        // The current followTail value is one of the inputs, so each decision depends on the
        // outcome of earlier emissions.
        val kept = ChatPaperScrollPolicy.shouldKeepFollowTail(
            followTail.value,
            pinned,
            didScroll
        )
        followTail.value = kept
    }
}
