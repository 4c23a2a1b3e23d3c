/*
 * Rebuilds the view model's state on every emitted tick and ignores the tick's value.
 */
package com.belmevo.app.ui.settings

import kotlinx.coroutines.flow.FlowCollector

private class RebuildOnTick(
    private val model: VoiceHistoryViewModel,
) : FlowCollector<Long> {
    override suspend fun emit(value: Long) {
        model.rebuild()
    }
}
