/*
 * Each emitted mode activates the model only for exactly "cursor", then restores, refreshes and
 * starts list polling; any other mode cancels the event, stream, catch-up and list-poll jobs.
 */
package com.belmevo.app.ui.cursor

import kotlinx.coroutines.flow.FlowCollector

/** Starts Cursor polling when the mode is "cursor" and pauses it otherwise. */
internal class ActiveModeCollector(
    private val viewModel: CursorConnectionViewModel,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        viewModel._active.value = value == "cursor"
        if (viewModel._active.value) {
            viewModel.restoreLastSessionIfNeeded()
            viewModel.refresh()
            viewModel.startListPoll()
        } else {
            viewModel.eventObservationJob?.cancel()
            viewModel.eventObservationJob = null
            viewModel.streamJob?.cancel()
            viewModel.catchUpJob?.cancel()
            viewModel.listPollJob?.cancel()
        }
    }
}
