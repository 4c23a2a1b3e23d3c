/*
 * Updates the follow-tail flag from each emitted triple. It asks ComputerPaperScrollPolicy whether
 * to keep following, passing the current flag and then the triple's parts in reverse order.
 */
package com.belmevo.app.ui.computer

import androidx.compose.runtime.MutableState
import com.belmevo.app.ui.chat.ComputerPaperScrollPolicy
import kotlinx.coroutines.flow.FlowCollector

private class ComputerPaperScrollFollowCollector(
    private val followTailDelegate: MutableState<Boolean>,
) : FlowCollector<Triple<Boolean, Boolean, Double>> {
    override suspend fun emit(value: Triple<Boolean, Boolean, Double>) {
        // The state is both read and written here, so each decision builds on the previous one.
        followTailDelegate.value = ComputerPaperScrollPolicy.shouldKeepFollowTail(
            followTailDelegate.value,
            value.third,
            value.second,
            value.first,
        )
    }
}
