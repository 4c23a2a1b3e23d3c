/*
 * Flow collector that sets tail-following back to true each time the pinned-to-latest signal
 * emits.
 */
package com.belmevo.app.ui.chat

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

internal class PinnedToLatestCollector(
    private val followTail: MutableState<Boolean>
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        followTail.value = true
    }
}
