/*
 * Collects scroll observations made of a scrolled-away flag, a near-bottom flag and a distance. It
 * uses them to decide whether the transcript keeps following its tail.
 */
package com.belmevo.app.ui.cursor

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.flow.FlowCollector

internal class TranscriptFollowCollector<T>(
    private val userScrolledState: MutableState<Boolean>,
    private val followTailState: MutableState<Boolean>,
    private val currentDetachedState: State<Boolean>
) : FlowCollector<Triple<Boolean, Boolean, Double>> {
    override suspend fun emit(value: Triple<Boolean, Boolean, Double>) {
        val (scrolledAway, nearBottom, distance) = value
        // This is the only place the user-scrolled flag is touched, and it is only ever set, never
        // cleared.
        if (scrolledAway) {
            userScrolledState.value = true
        }
        val keep = CursorTranscriptScrollPolicy.shouldKeepFollowTail(
            followTailState.value,
            distance,
            nearBottom,
            scrolledAway,
        )
        // While the transcript is detached, follow-tail is forced to false, whatever the scroll
        // policy decides.
        followTailState.value = keep && !currentDetachedState.value
    }
}
