package com.belmevo.app.ui.chat

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.belmevo.app.ui.icons.LucideIcons
import com.belmevo.app.util.L10n

/**
 * The label depends only on the snapshot's id.
 */
private fun snapshotLabel(
    agentName: (PreferredMacAgentId) -> String,
    snapshot: PreferredMacAgentSnapshot,
): String = agentName(snapshot.id)

private fun expandRail(expandedState: MutableState<Boolean>) {
    expandedState.value = true
}

private fun collapseRail(expandedState: MutableState<Boolean>) {
    expandedState.value = false
}

private fun toggleTileExpanded(
    overflowExpanded: MutableState<Boolean>
) {
    // This flips the current value, so two quick toggles return the tile to where it started.
    overflowExpanded.value = !overflowExpanded.value
}

private fun collapseTile(overflowExpanded: MutableState<Boolean>) {
    overflowExpanded.value = false
}

private fun expandAgents(expandedAgents: MutableState<Boolean>) {
    expandedAgents.value = true
}

@Composable
private fun RowScope.overflowCount(
    agents: List<PreferredMacAgentSnapshot>,
    primaryCount: Int,
) {
    // Shows how many agents are not primary. For example, 7 agents with primaryCount 4 reads "+3".
    Text(text = "+${agents.size - primaryCount}")
}

// Lays out the agents beyond the primary ones in rows of three.
@Composable
private fun ColumnScope.dropdownAgentRows(
    agents: List<PreferredMacAgentSnapshot>,
    primaryCount: Int,
    displayStore: AgentDisplayStore,
    tile: @Composable (PreferredMacAgentSnapshot) -> Unit,
) {
    // Everything after the first primaryCount agents goes into rows of at most three. For example,
    // 9 agents with primaryCount 2 leave 7, giving rows of 3, 3 and 1. When primaryCount covers
    // the whole list, no rows are emitted.
    val rows = agents.drop(primaryCount).chunked(3)
    for (rowAgents in rows) {
        Row(
            modifier = Modifier.padding(8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            for (snapshot in rowAgents) {
                // Keying on scopeKey as well as the agent id means a tile's remembered state is
                // discarded when the display store's scope changes, even for the same agent.
                key(displayStore.scopeKey, snapshot.id.raw) {
                    tile(snapshot)
                }
            }
        }
    }
}

private fun collapseRailFromDropdown(showDropdown: MutableState<Boolean>) {
    showDropdown.value = false
}

@Composable
private fun RailTitle(title: String, expanded: MutableState<Boolean>) {
    Text(
        text = title,
        fontSize = 12.sp,
        fontWeight = FontWeight.Medium,
        color = Color.Black.copy(alpha = 0.45f),
        textAlign = TextAlign.End,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1,
        modifier = Modifier
            .height(16.dp)
            // Hidden from accessibility while the rail is collapsed.
            .then(if (expanded.value) Modifier else Modifier.clearAndSetSemantics {}),
    )
}

@Composable
private fun ComputerMonitorSection(
    tileSize: Dp,
    phase: AgentRailComputerPhase,
    configuration: List<PreferredMacAgentSnapshot>,
    statusLabel: String,
    selectedAgentIds: List<PreferredMacAgentId>,
    tile: Boolean,
    p: (PreferredMacAgentId) -> Unit,
    environment: (PreferredMacAgentId) -> Unit,
    monitor: Boolean,
    payloadAdapter: (PreferredMacAgentId) -> Unit,
    update: () -> Unit,
    animation: () -> Unit,
) {
    // The arguments are passed by position, so their order must match ComputerMonitor's parameter
    // order.
    ComputerMonitor(
        tileSize,
        phase,
        configuration,
        statusLabel,
        selectedAgentIds,
        tile,
        p,
        environment,
        monitor,
        payloadAdapter,
        update,
        animation,
    )
}

@Composable
private fun AgentLogoRow(
    agents: List<PreferredMacAgentSnapshot>,
    selectedIds: List<PreferredMacAgentId>,
    tileSize: Dp,
    onSelectAgent: (PreferredMacAgentId) -> Unit,
    latestAgents: List<PreferredMacAgentSnapshot>,
    expandedAgents: MutableState<Boolean>,
) {
    for (snapshot in agents) {
        // Keying by agent id keeps each tile's state attached to its agent when the list is
        // reordered.
        key(snapshot.id.raw) {
            val selected = selectedIds.any { it == snapshot.id }
            // Only highlighted while the rail is expanded and the agent is among the latest ones.
            val highlighted = expandedAgents.value && latestAgents.any { it.id == snapshot.id }
            AgentLogoTile(
                snapshot,
                selected,
                tileSize,
                onSelectAgent,
                highlighted = highlighted,
            )
        }
    }
}

@Composable
private fun CollapseButton(
    expanded: List<PreferredMacAgentSnapshot>,
    expandedState: MutableState<Boolean>,
) {
    Icon(
        imageVector = LucideIcons.ChevronLeft,
        contentDescription = if (expandedState.value && expanded.isNotEmpty()) {
            if (L10n.isZh) "\u6536\u8d77 Agent" else "Collapse agents"
        } else {
            null
        },
        tint = Color.Black.copy(alpha = 0.35f),
        modifier = Modifier
            .size(28.dp)
            .clickable(enabled = expandedState.value && expanded.isNotEmpty()) { collapseRail(expandedState) }
            .then(
                if (expandedState.value && expanded.isNotEmpty()) Modifier else Modifier.clearAndSetSemantics {}
            ),
    )
}
