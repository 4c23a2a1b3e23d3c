/*
 * Collects agent-created events and closes the agent-creation sheet by clearing its shared flag.
 */
package com.belmevo.app.ui.chat

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.flow.FlowCollector

/** Close the agent-creation sheet after creation succeeds. */
internal class AgentCreatedCollector(
    private val showAgentCreation: MutableState<Boolean>,
) : FlowCollector<String> {
    /**
     * The emitted String is ignored.
     */
    override suspend fun emit(value: String) {
        showAgentCreation.value = false
    }
}
