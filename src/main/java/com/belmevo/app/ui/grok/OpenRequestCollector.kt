/*
 * Opens a Grok session when the pending "grokbuild" open request is paired with the session list.
 * Requests that are null or no longer current are ignored. The session comes from the request's
 * Grok snapshot or from a key match in the list, and the request is consumed before the session
 * opens.
 */
package com.belmevo.app.ui.grok

import com.belmevo.app.data.remote.QuanemexCloudAPI
import com.belmevo.app.ui.cc.AgentOpenRequests
import kotlinx.coroutines.flow.FlowCollector

internal class OpenRequestCollector(
    private val viewModel: GrokChatViewModel,
) : FlowCollector<
    Pair<
        AgentOpenRequests.Request?,
        List<QuanemexCloudAPI.GrokSession>,
    >,
> {
    override suspend fun emit(
        value: (
            Pair<
                AgentOpenRequests.Request?,
                List<QuanemexCloudAPI.GrokSession>,
            >
        ),
    ) {
        val (request, sessions) = value
        if (
            request == null ||
            request != viewModel.agentDisplayMode.openRequests.current(
                "grokbuild",
            )
        ) {
            return@emit
        }

        val snapshot = request.snapshot
            as? AgentOpenRequests.Snapshot.Grok
        // A session from the snapshot takes precedence, so the list lookup runs only when the
        // snapshot is missing or is not a Grok snapshot.
        val session = snapshot?.session
            ?: sessions.firstOrNull {
                it.key == request.key
            }
        // The session opens only when consume returns true.
        if (
            session != null &&
            viewModel.agentDisplayMode.openRequests.consume(
                request,
            )
        ) {
            viewModel.openSession(session)
        }
    }
}
