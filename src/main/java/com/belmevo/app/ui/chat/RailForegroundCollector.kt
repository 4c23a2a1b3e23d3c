package com.belmevo.app.ui.chat

import kotlinx.coroutines.flow.FlowCollector

// Rail presence is foreground only in cloud mode; leaving cloud mode stops the usage refresh.
internal class RailForegroundCollector(
    private val viewModel: ChatViewModel
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        // Foreground needs both the view model's railForeground flag and cloud mode.
        viewModel.railPresence.setForeground(viewModel.railForeground && value == "cloud")
        if (value == "cloud") { viewModel.refreshRailRoster(); viewModel.refreshMacAgentUsage() } else {
            viewModel.railUsageJob?.cancel()
            // The reference is cleared so it never holds a cancelled job.
            viewModel.railUsageJob = null
        }
    }
}
