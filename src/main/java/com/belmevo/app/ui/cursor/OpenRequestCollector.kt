/*
 * Selects the requested Cursor session when the emitted request is still the current Cursor
 * request and consuming it succeeds.
 */
package com.belmevo.app.ui.cursor

import com.belmevo.app.ui.cc.AgentOpenRequests
import kotlinx.coroutines.flow.FlowCollector

/** The model observes its own named Cursor slot rather than the selected product. */
internal class OpenRequestCollector(
    private val viewModel: CursorConnectionViewModel,
) : FlowCollector<Pair<AgentOpenRequests.Request?, List<CursorSession>>> {
    override suspend fun emit(value: Pair<AgentOpenRequests.Request?, List<CursorSession>>) {
        val (request, list) = value
        if (request == null || request != viewModel.displayMode.openRequests.current("cursor")) return
        // A Cursor snapshot's session wins, else the list is searched by key; no match leaves the
        // request unconsumed for later emissions.
        val target = (request.snapshot as? AgentOpenRequests.Snapshot.Cursor)?.session
            ?: list.firstOrNull { it.id == request.key }
            ?: return
        if (!viewModel.displayMode.openRequests.consume(request)) return
        viewModel.select(target)
    }
}
