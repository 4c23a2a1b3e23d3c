/*
 * Opens the session named by each non-null agent open request, saving the current navigation
 * first.
 */
package com.belmevo.app.ui.computer

import com.belmevo.app.ui.cc.AgentOpenRequests
import kotlinx.coroutines.flow.FlowCollector

internal class OpenRequestCollector(
    private val viewModel: ComputerViewModel,
) : FlowCollector<AgentOpenRequests.Request?> {
    override suspend fun emit(value: AgentOpenRequests.Request?) {
        value ?: return
        // Only requests that consume accepts go on; any other emission is dropped with no side
        // effects.
        if (viewModel.agentDisplayMode.openRequests.consume(value)) {
            viewModel.saveNavigation()
            viewModel.remoteSessionId = value.key
            viewModel.sourceDeviceId.value = ""
            viewModel.loadSession(value.key)
        }
    }
}
