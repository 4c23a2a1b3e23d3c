package com.belmevo.app.ui.chat

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.coerceAtLeast
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Content of the rail's box: the computer monitor, the agent tiles that fit,
// and an overflow menu for the agents that don't.
@Composable
private fun BoxWithConstraintsScope.computerRailContent(
    agents: List<PreferredMacAgentSnapshot>,
    computerPhase: AgentRailComputerPhase?,
    monitorItems: List<AgentRailMonitorItem>,
    monitorTitle: String,
    monitorDetails: List<AgentRailMonitorDetail>,
    monitorBusy: Boolean,
    onMonitorAction: (AgentRailMonitorAction) -> Unit,
    onMonitorDetail: (AgentRailMonitorItem) -> Unit,
    monitorActionsEnabled: Boolean,
    onMonitorToggle: (AgentRailMonitorItem) -> Unit,
    onMonitorRefresh: () -> Unit,
    onMonitorClose: () -> Unit,
    computerChosen: MutableState<Boolean>,
    agentDisplayStore: AgentDisplayStore,
    preferredSelection: List<PreferredMacAgentId>,
    onChip: (PreferredMacAgentId) -> Unit,
    agentDisplayConfig: AgentDisplayConfiguration,
    usageText: (PreferredMacAgentId) -> String,
) {
    val tileSize = 40.dp
    val trailingButtonWidth = 36.dp
    // Width left over for agent tiles.
    val availableTileSpace = (maxWidth - 44.dp).coerceAtLeast(0.dp)
    // Whole 40dp slots only, truncated. For example, a 300dp rail leaves 256dp, which gives 6
    // slots.
    val fittingSlots = (availableTileSpace / tileSize).toInt().coerceAtLeast(0)
    // Overflow is needed only when there are more agents than whole slots. An empty agent list
    // never overflows.
    val usesOverflow = agents.size > fittingSlots
    // Reserve the 36dp "+N" button only when overflowing. With 256dp available, 6 slots fit; if
    // there are more than 6 agents, (256 - 36) / 40 leaves 5 tiles visible.
    val visibleSlots = if (usesOverflow) {
        ((availableTileSpace - trailingButtonWidth) / tileSize).toInt().coerceAtLeast(0)
    } else {
        // Every agent fits, so no button width is reserved.
        agents.size
    }
    // The menu starts closed and stays open across recompositions until it is dismissed.
    val overflowExpanded = remember { mutableStateOf(false) }

    Row(verticalAlignment = Alignment.CenterVertically) {
        ComputerMonitor(
            size = 36.dp,
            phase = computerPhase,
            items = monitorItems,
            title = monitorTitle,
            details = monitorDetails,
            busy = monitorBusy,
            onSelectAction = onMonitorAction,
            onSelectDetail = onMonitorDetail,
            actionsEnabled = monitorActionsEnabled,
            onSelect = onMonitorToggle,
            onRefresh = onMonitorRefresh,
            onDismiss = onMonitorClose,
            onReset = if (computerPhase is AgentRailComputerPhase.Chosen) {
                // Remembered per state object, so the monitor keeps the same reset lambda across
                // recompositions. The reset only clears the chosen flag.
                remember(computerChosen) { { resetComputerChoice(computerChosen) } }
            } else {
                // With no Chosen phase, the monitor gets no reset action.
                null
            },
        )
        // Agents are taken from the front of the list in order. The rest go to the overflow menu.
        agents.take(visibleSlots).forEach { agent ->
            key(agentDisplayStore.scopeKey, agent.id.raw) {
                AgentTile(
                    id = agent.id,
                    size = tileSize,
                    preferredSelection = preferredSelection,
                    onChip = onChip,
                    agentDisplayConfig = agentDisplayConfig,
                    usageText = usageText,
                    agent = agent,
                )
            }
        }
        if (usesOverflow) {
            Box(contentAlignment = Alignment.TopStart) {
                TextButton(
                    onClick = { openOverflowMenu(overflowExpanded) },
                    modifier = Modifier.width(trailingButtonWidth),
                    contentPadding = PaddingValues(0.dp),
                ) {
                    // The count is always at least 1 here, because visibleSlots is at most
                    // fittingSlots, which is below agents.size. For example, 8 agents with 5
                    // visible shows "+3".
                    overflowLabel(agents, visibleSlots)
                }
                DropdownMenu(
                    expanded = overflowMenuExpandedValue(overflowExpanded),
                    onDismissRequest = { closeOverflowMenu(overflowExpanded) },
                ) {
                    dropdownMenuItems(
                        agents = agents,
                        visibleSlots = visibleSlots,
                        agentDisplayStore = agentDisplayStore,
                        tileSize = tileSize,
                        preferredSelection = preferredSelection,
                        onChip = onChip,
                        agentDisplayConfig = agentDisplayConfig,
                        usageText = usageText,
                    )
                }
            }
        }
    }
}

private fun overflowMenuExpandedValue(state: MutableState<Boolean>): Boolean = state.value

private fun openOverflowMenu(state: MutableState<Boolean>) {
    state.value = true
}

private fun closeOverflowMenu(state: MutableState<Boolean>) {
    state.value = false
}

@Composable
private fun AgentTile(
    id: PreferredMacAgentId,
    size: androidx.compose.ui.unit.Dp,
    preferredSelection: List<PreferredMacAgentId>,
    onChip: (PreferredMacAgentId) -> Unit,
    agentDisplayConfig: AgentDisplayConfiguration,
    usageText: (PreferredMacAgentId) -> String,
    agent: PreferredMacAgentSnapshot,
) {
    Column(
        modifier = Modifier.width(size),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The usage lambda is rebuilt only when usageText or the agent snapshot changes.
        AgentLogoTile(
            snapshot = agent,
            selected = id in preferredSelection,
            size = 34.dp,
            onClick = onChip,
            showUsage = agentDisplayConfig.showUsage,
            usageText = remember(usageText, agent) { { usageText(agent.id) } },
        )
    }
}

@Composable
private fun dropdownMenuItems(
    agents: List<PreferredMacAgentSnapshot>,
    visibleSlots: Int,
    agentDisplayStore: AgentDisplayStore,
    tileSize: androidx.compose.ui.unit.Dp,
    preferredSelection: List<PreferredMacAgentId>,
    onChip: (PreferredMacAgentId) -> Unit,
    agentDisplayConfig: AgentDisplayConfiguration,
    usageText: (PreferredMacAgentId) -> String,
) {
    // Drops the same count that the rail took, so each agent appears exactly once, either as a
    // tile or as a menu item, in list order.
    val hiddenAgents: List<PreferredMacAgentSnapshot> =
        agents.drop(visibleSlots)
    // Keyed by the store's scopeKey as well as the agent id, so a scopeKey change gives each item
    // fresh composition state.
    hiddenAgents.forEach { agent ->
        key(agentDisplayStore.scopeKey, agent.id.raw) {
            // Clicking a menu row calls onChip with the agent's id, just as tapping its tile does.
            DropdownMenuItem(
                text = { Text(agent.displayName, fontSize = 12.sp, maxLines = 1) },
                leadingIcon = {
                    Box(Modifier.width(tileSize), contentAlignment = Alignment.Center) {
                        AgentLogoTile(
                            snapshot = agent,
                            selected = agent.id in preferredSelection,
                            size = 38.dp,
                            onClick = onChip,
                            showUsage = agentDisplayConfig.showUsage,
                            usageText = remember(usageText, agent) { { usageText(agent.id) } },
                        )
                    }
                },
                onClick = {
                    onChip(agent.id)
                },
            )
        }
    }
}

@Composable
private fun overflowLabel(
    agents: List<PreferredMacAgentSnapshot>,
    visibleSlots: Int,
) {
    val hiddenCount: Int =
        agents.size - visibleSlots
    Text("+$hiddenCount", fontSize = 10.sp, fontWeight = FontWeight.Bold, maxLines = 1)
}

private fun resetComputerChoice(computerChosen: MutableState<Boolean>) {
    computerChosen.value = false
}

private fun readComputerChosen(state: MutableState<Boolean>): Boolean = state.value
private fun writeComputerChosen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun emptyUsageText(id: PreferredMacAgentId): String = ""
