package com.belmevo.app.ui.chat

import androidx.compose.runtime.MutableState

/** Close the agent-creation sheet after creation succeeds. */
suspend fun collectAgentCreated(viewModel: ChatViewModel, showAgentCreation: MutableState<Boolean>) {
    // Suspends for as long as agentCreated keeps being collected.
    viewModel.agentCreated.collect(AgentCreatedCollector(showAgentCreation))
}
