/*
 * Handles "codex" open requests, acting only on the request that is currently pending.
 */
package com.belmevo.app.ui.codex

import com.belmevo.app.ui.cc.AgentOpenRequests

import kotlinx.coroutines.flow.FlowCollector

internal class OpenRequestCollector(
    private val viewModel: CodexConnectionViewModel
) : FlowCollector<AgentOpenRequests.Request?> {
    override suspend fun emit(request: AgentOpenRequests.Request?) {
        val openRequests = viewModel.agentDisplayMode.openRequests
        // Null requests, and any request other than the current one for "codex", are ignored.
        if (request == null || request != openRequests.current("codex")) return
        val snapshot = request.snapshot as? AgentOpenRequests.Snapshot.CC
        if (snapshot != null) {
            // A session snapshot opens that session only when consume returns true.
            if (openRequests.consume(request)) {
                viewModel.openSession(snapshot.session)
            }
            return
        }
        // The "new" key opens a new session only when the pending auto-send targets codex. Any
        // other key without a session snapshot just refreshes the session list.
        if (request.key == "new") {
            if (viewModel.agentDisplayMode.pendingAutoSend.value?.engine == "codex" &&
                openRequests.consume(request)
            ) {
                viewModel.openNewSession("~", true)
            }
        } else {
            viewModel.refreshSessions()
        }
    }
}
