/*
 * Each emission cancels history refresh, event, stream, catch-up, reconciliation and rebuild-flush
 * work. It also resets stream, pending-send, session, selection and composer state, so later loads
 * start from an empty model.
 */
package com.belmevo.app.ui.cursor

import kotlinx.coroutines.flow.FlowCollector

/** Cancels stream jobs and clears all user-scoped stream and session state. */
internal class ResetStreamsCollector(
    private val viewModel: CursorConnectionViewModel,
) : FlowCollector<Long> {
    override suspend fun emit(value: Long) {
        viewModel.cancelHistoryRefresh()
        // Bumping the generation makes in-flight work that captured the old value, such as
        // attachNewerLocal, drop its result.
        viewModel.streamGeneration++
        viewModel.olderHistoryRequest = null
        viewModel.olderHistoryStartCursor = null
        viewModel.eventObservationJob?.cancel()
        viewModel.eventObservationJob = null
        viewModel.streamJob?.cancel()
        viewModel.catchUpJob?.cancel()
        // Jobs are cancelled before the map is cleared, since clearing alone would leave them
        // running.
        viewModel.reconciliationJobs.values.forEach { it.cancel() }
        viewModel.reconciliationJobs.clear()
        viewModel.pendingSends = emptyList()
        viewModel.pendingAccount = null
        viewModel.writableTwins = emptyMap()
        viewModel.streamStates.clear()
        viewModel.streamEpochs.clear()
        viewModel.epochPolicy.clear()
        viewModel.sourcePreviewState = null
        viewModel.sourceSession = null
        viewModel._continuationTarget.value = null
        viewModel.rebuildingEpoch = false
        viewModel.rebuildFlush?.cancel()
        viewModel.executionSession = null
        // Clearing the selection means a PendingSendCollector emission returns before adopting any
        // execution.
        viewModel._selected.value = null
        viewModel._state.value = null
        viewModel._confirmingIds.value = emptySet()
        viewModel.mergeOwner = null
        viewModel._mergingReview.value = false
        viewModel._sourceHasNewContent.value = false
        viewModel._sessions.value = emptyList()
        viewModel.listCacheAccount = null
        viewModel._firstLoadDone.value = false
        viewModel.retryingIntents.clear()
        viewModel._composerRestore.value = null
    }
}
