/*
 * Handles a history result for the active session by settling the pending upstream sync when it
 * matches, with failures becoming a badge and a retry. Every accepted result then records an
 * invalidation, stores any push proof and requests a catch-up.
 */
package com.belmevo.app.ui.chat

import com.belmevo.app.websocket.HistoryResultEvent
import kotlinx.coroutines.flow.FlowCollector

internal class HistoryResultCollector(private val viewModel: ChatViewModel) : FlowCollector<HistoryResultEvent> {
    override suspend fun emit(value: HistoryResultEvent) {
        if (viewModel.wsManager.confirmedConnectionMode.value != viewModel.connectionMode.value ||
            value.sessionKey != viewModel.activeSessionKey.value
        ) return
        val expectedRequest = viewModel.cloudUpstreamRequest
        // Only a result answering the pending upstream request updates the sync state
        if (expectedRequest == null || value.requestId == null || value.requestId == expectedRequest) {
            viewModel.cloudUpstreamRequest = null
            viewModel.cloudUpstreamTimeoutJob?.cancel()
            // The outcome is paired with the current history scope. An error takes precedence over
            // an unavailable upstream.
            viewModel.cloudUpstream.value = viewModel.historyScope to when {
                value.error != null -> CloudUpstreamSync.Failed(CloudHistoryReadFailure.NOT_RESPONDING)
                value.upstream == "unavailable" -> CloudUpstreamSync.Failed(CloudHistoryReadFailure.AGENT_OFFLINE)
                else -> CloudUpstreamSync.Synced
            }
            if (viewModel.cloudUpstream.value?.second is CloudUpstreamSync.Failed) {
                // The failure badge appears only when the policy allows it, given whether a manual
                // refresh is loading. The retry is scheduled either way.
                if (CloudHistoryRecoveryPolicy.showsFailureBadge(
                        manualRefresh = viewModel._refreshState.value == RefreshState.LOADING
                    )
                ) {
                    viewModel.refreshTimeoutJob?.cancel()
                    viewModel._refreshState.value = RefreshState.FAILURE
                    viewModel.scheduleRefreshBadgeDismiss()
                }
                viewModel.scheduleCloudHistoryRetry(viewModel.historyScope)
            }
        }
        viewModel.cloudInvalidations.record()
        viewModel.manualRefreshAwaitingInvalidation = false
        value.pushProof?.let { viewModel.cloudPushProofs.add(it) }
        viewModel.requestCloudHistoryCatchUp()
    }
}
