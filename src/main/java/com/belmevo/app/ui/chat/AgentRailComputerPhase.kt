/*
 * Phases of the agent rail's computer selection: no computers, still loading, awaiting a user
 * choice, or a chosen id.
 */
package com.belmevo.app.ui.chat

sealed class AgentRailComputerPhase {
    data object None : AgentRailComputerPhase()
    data object Pending : AgentRailComputerPhase()
    data object NeedsChoice : AgentRailComputerPhase()
    data class Chosen(val id: String) : AgentRailComputerPhase()
}
