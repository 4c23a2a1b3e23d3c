/*
 * Forwards every emitted rail roster straight to the view model, which applies it; the collector
 * keeps no state.
 */
package com.belmevo.app.ui.chat

import com.belmevo.app.data.local.AgentRailRoster
import kotlinx.coroutines.flow.FlowCollector

internal class RailRosterCollector(
    private val viewModel: ChatViewModel
) : FlowCollector<AgentRailRoster> {
    override suspend fun emit(roster: AgentRailRoster) = viewModel.applyRailRoster(roster)
}
