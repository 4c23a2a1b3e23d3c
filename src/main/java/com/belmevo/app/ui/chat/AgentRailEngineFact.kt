/*
 * Per-agent facts for rail tiles; dispatchReady defaults to true only when online is true.
 */
package com.belmevo.app.ui.chat

data class AgentRailEngineFact(
    val id: PreferredMacAgentId,
    val bound: Boolean,
    val online: Boolean?,
    val usedPercent: Int? = null,
    val dispatchReady: Boolean = online == true,
)
