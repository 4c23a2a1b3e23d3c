/*
 * Exposes the view model's agent usage description lookup as a function from an agent id to text.
 */
package com.belmevo.app.ui.chat

internal class AgentUsageDescriptionRef(
    private val viewModel: ChatViewModel
) : (PreferredMacAgentId) -> String {
    override fun invoke(id: PreferredMacAgentId): String {
        return viewModel.agentUsageDescription(id)
    }
}
