/*
 * Acts only on the request that is still current for "cc". A CC snapshot opens its session, "new"
 * opens a fresh session only while a CC auto-send is pending, and any other key refreshes the
 * list.
 */
package com.belmevo.app.ui.cc

import kotlinx.coroutines.flow.FlowCollector

/**
 * ViewModel 收集 openRequests 的 FlowCollector。
 */
internal class OpenRequestCollector(
    private val viewModel: CcConnectionViewModel,
) : FlowCollector<AgentOpenRequests.Request?> {
    override suspend fun emit(value: AgentOpenRequests.Request?) {
        if (value == null || value != viewModel.agentDisplayMode.openRequests.current("cc")) return
        val snapshot = value.snapshot
        if (snapshot is AgentOpenRequests.Snapshot.CC) {
            // Opening depends on consume succeeding, so one request opens a session at most once.
            if (viewModel.agentDisplayMode.openRequests.consume(value)) {
                viewModel.openSession(snapshot.session)
            }
            return
        }
        if (value.key == "new") {
            val auto = viewModel.agentDisplayMode.pendingAutoSend.value
            if (auto?.engine == "cc" && viewModel.agentDisplayMode.openRequests.consume(value)) {
                viewModel.openNewSession(cwd = "~", fromAutoSend = true)
            }
            return
        }
        viewModel.refreshSessions()
    }
}
