/*
 * Each emitted agent display state, whatever its value, makes the view model cancel hidden
 * preferences.
 */
package com.belmevo.app.ui.chat

import kotlinx.coroutines.flow.FlowCollector

internal class DisplayStateCollector(
    private val viewModel: ChatViewModel
) : FlowCollector<AgentDisplayState> {
    override suspend fun emit(state: AgentDisplayState) {
        viewModel.cancelHiddenPreferences()
    }
}
