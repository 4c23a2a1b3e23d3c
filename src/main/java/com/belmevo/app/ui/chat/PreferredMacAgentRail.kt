/*
 * Renders a horizontal rail of preferred agent tiles next to a computer picker, and works in one
 * of two modes. When an AgentDisplayStore is passed, the rail collects its state, orders and
 * filters the tiles by the stored preferences, and fits as many tiles as the measured width
 * allows, putting the rest behind a "+n" overflow menu. A shared Boolean flag opens
 * AgentDisplayControlSheet, and the monitor's control entry is what sets it. Without a store,
 * AgentRailMotionLayout animates a collapsed or expanded rail from a 0..1 progress value, which
 * taps, swipes or composer focus drive. AgentLogoTile draws each tile's selection halo and usage
 * ring, and a long press opens its usage menu.
 */
package com.belmevo.app.ui.chat

import android.provider.Settings
import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.coerceAtLeast
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belmevo.app.R
import com.belmevo.app.ui.icons.LucideIcons
import com.belmevo.app.util.L10n
import kotlin.math.min

// Lays out the row of preferred Mac agent tiles, with its expansion state,
// drag handling and hint text. With a display control, the tiles follow the
// stored display preferences and a control sheet can be shown.
@Composable
fun PreferredMacAgentRail(
    tiles: List<PreferredMacAgentSnapshot>,
    selected: List<PreferredMacAgentId>,
    onToggle: (PreferredMacAgentId) -> Unit,
    displayControl: AgentDisplayStore? = null,
    usageDescription: (PreferredMacAgentId) -> String = { it.displayName },
    onBindGuide: () -> Unit = {},
    composerFocused: Boolean = false,
    computerPhase: AgentRailComputerPhase = AgentRailComputerPhase.Pending,
    computers: List<Pair<String, String>> = emptyList(),
    computerName: String? = null,
    additionalComputerIds: List<String> = emptyList(),
    canChooseCloudTargets: Boolean = false,
    onChooseCloudComputer: (String) -> Unit = {},
    onToggleAdditionalComputer: (String) -> Unit = {},
    refreshFailed: Boolean = false,
    onChooseComputer: (String) -> Unit = {},
    onRetryComputers: () -> Unit = {},
    modifier: Modifier = Modifier
) {
    // Display-control mode. It has its own layout and returns at the end, so the motion-layout
    // code below only runs when no store is given.
    if (displayControl != null) {
        val state by displayControl.state.collectAsState()
        val scope = displayControl.scopeKey
        // Keyed on the store's scopeKey, so a new scope starts with the sheet closed. This flag is
        // handed to ConstrainedContent as computerChosen, and setting it to true is what opens the
        // control sheet below.
        val expanded = remember(scope) { mutableStateOf(false) }
        val prefs = state.preferences
        // DISPLAY_ORDER gives the base order of preference ids, which prefs.ordered may rearrange
        // using the remaining-usage map.
        val orderedPrefIds = PreferredMacAgentId.DISPLAY_ORDER.map { it.displayPreferenceId }
        // Remaining percentage per tile, used by the preferences for ordering.
        val usedPercentById = tiles.associate { it.id.displayPreferenceId to it.usedPercent?.let { used -> 100 - used } }
        // Hidden preference ids are dropped first, then each remaining id is matched to its tile,
        // and ids with no tile vanish through mapNotNull. For the map above, a tile with
        // usedPercent 30 maps to 70, and a tile with no usedPercent maps to null.
        val ordered = prefs.ordered(orderedPrefIds, usedPercentById)
            .filterNot { it in prefs.hidden }
            .mapNotNull { id -> tiles.firstOrNull { it.id.displayPreferenceId == id } }
        // BoxWithConstraints exposes maxWidth, which ConstrainedContent uses to decide how many
        // tiles fit before it needs the overflow menu.
        Column(modifier = modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            BoxWithConstraints {
                ConstrainedContent(
                    ordered,
                    computerPhase,
                    computers,
                    computerName,
                    additionalComputerIds,
                    canChooseCloudTargets,
                    onChooseCloudComputer,
                    onToggleAdditionalComputer,
                    refreshFailed,
                    onChooseComputer,
                    onRetryComputers,
                    onBindGuide,
                    expanded,
                    displayControl,
                    selected,
                    onToggle,
                    prefs,
                    usageDescription,
                )
            }
        }
        // The sheet stays up while the flag is true. Its dismiss callback is the only shown path
        // that clears the flag.
        if (expanded.value) {
            AgentDisplayControlSheet(control = displayControl, tiles = tiles, computerName = computerName, onDismiss = { expanded.value = false })
        }
        return
    }

    // AgentRailComputerPolicy decides whether the monitor slot is shown. The first argument is
    // always true on this path.
    val responsePhase = AgentRailComputerPolicy.showsMonitor(true, computerPhase, refreshFailed)
    // composerFocused only sets the starting value here, because remember has no key. Later focus
    // changes reach the state through the LaunchedEffect below.
    val expanded = remember { mutableStateOf(composerFocused) }
    // This effect only ever expands the rail. Losing focus leaves it expanded, so only a swipe or
    // the collapse button closes it.
    LaunchedEffect(composerFocused) {
        if (composerFocused) expanded.value = true
    }
    // Holds the horizontal distance in pixels accumulated over one drag gesture. The drag
    // callbacks reset it to 0 when the gesture ends or is cancelled.
    val dragOffset = remember { mutableFloatStateOf(0f) }
    // Reduced motion uses a fixed 150 ms tween. Otherwise a spring with dampingRatio 1 (critically
    // damped) settles without overshoot.
    val motionSpec: FiniteAnimationSpec<Float> =
        if (systemReduceMotion()) tween(durationMillis = 150) else spring(dampingRatio = 1f, stiffness = 247f)
    // Only the policy-filtered tiles are drawn. The full tiles list is still used for the hint
    // text and for the highlight check in AgentLogoRow.
    val tilesToShow = PreferredMacAgentPolicy.visibleTiles(tiles)
    // Animates between 0 (collapsed) and 1 (expanded). The State object itself is passed on, so
    // the layout reads the value as it animates.
    val progress = animateFloatAsState(
        targetValue = if (expanded.value) 1f else 0f,
        animationSpec = motionSpec,
        label = "mac-agent-expansion",
    )
    // The same 44dp size is used for the monitor and for every agent tile in this mode.
    val fixedTileSize = 44.dp
    // With extra computers, the hint lists the current computer name followed by each extra's
    // display name. For example, computerName "Studio" with computers
    // [("a","Studio"),("b","Mini")] and extras ["b"] gives "Studio", the separator literal, then
    // "Mini". An extra id missing from computers shows the localized removed-computer label. With
    // no extras, the policy builds the hint instead, and its last argument is true only when tiles
    // is non-empty and every tile reports online == false (a null online counts as not offline).
    val hintText = if (additionalComputerIds.isNotEmpty()) {
        additionalComputerIds
            .map { id -> computers.firstOrNull { it.first == id }?.second
                ?: if (L10n.isZh()) "\u5df2\u79fb\u9664\u7684\u7535\u8111" else "Removed computer" }
            .let { labels -> listOfNotNull(computerName) + labels }
            .joinToString(" \u00b7 ")
    } else AgentRailComputerPolicy.hint(
        computerPhase,
        PreferredMacAgentPolicy.canonicalSelection(selected, tiles),
        L10n.isZh(),
        tiles.size,
        computerName,
        tiles.isNotEmpty() && tiles.all { it.online == false },
    )
    // The click modifier is enabled only while collapsed, so a tap can only expand. pointerInput
    // is keyed on expanded.value, so the drag detector restarts each time the rail expands or
    // collapses.
    AgentRailMotionLayout(
        progress = progress,
        showsMonitor = responsePhase,
        modifier = modifier
            .clickable(enabled = !expanded.value) { expanded.value = !expanded.value }
            .pointerInput(expanded.value) {
                // A horizontal swipe past 32px expands or collapses the rail.
                detectHorizontalDragGestures(
                    onDragEnd = {
                        if (dragOffset.floatValue > 32f) expanded.value = true
                        if (dragOffset.floatValue < -32f) expanded.value = false
                        dragOffset.floatValue = 0f
                    },
                    onDragCancel = { dragOffset.floatValue = 0f },
                    onHorizontalDrag = { _, amount ->
                        dragOffset.floatValue = dragOffset.floatValue + amount
                    },
                )
            },
        hint = { RailTitle(hintText, expanded) },
        monitor = {
            ComputerMonitor(
                fixedTileSize,
                computerPhase,
                computers,
                computerName,
                additionalComputerIds,
                canChooseCloudTargets,
                onChooseCloudComputer,
                onToggleAdditionalComputer,
                refreshFailed,
                onChooseComputer,
                onRetryComputers,
                onBindGuide,
            )
        },
        agents = { AgentLogoRow(tilesToShow, selected, fixedTileSize, onToggle, tiles, expanded) },
        collapse = { CollapseButton(tilesToShow, expanded) },
    )
}

// Content of the rail's box: the computer monitor, the agent tiles that fit,
// and an overflow menu for the agents that don't.
@Composable
private fun BoxWithConstraintsScope.ConstrainedContent(
    agents: List<PreferredMacAgentSnapshot>,
    computerPhase: AgentRailComputerPhase,
    computers: List<Pair<String, String>>,
    computerName: String?,
    additionalComputerIds: List<String>,
    canChooseCloudTargets: Boolean,
    onChooseCloudComputer: (String) -> Unit,
    onToggleAdditionalComputer: (String) -> Unit,
    refreshFailed: Boolean,
    onChooseComputer: (String) -> Unit,
    onRetryComputers: () -> Unit,
    onBindGuide: () -> Unit,
    computerChosen: MutableState<Boolean>,
    agentDisplayStore: AgentDisplayStore,
    preferredSelection: List<PreferredMacAgentId>,
    onChip: (PreferredMacAgentId) -> Unit,
    agentDisplayConfig: AgentDisplayConfiguration,
    usageText: (PreferredMacAgentId) -> String,
) {
    // Tiles take 40dp slots and the "+n" overflow button takes 36dp.
    val tileSize = 40.dp
    val trailingButtonWidth = 36.dp
    // Width left over for agent tiles.
    val availableTileSpace = (maxWidth - 44.dp).coerceAtLeast(0.dp)
    // For example, maxWidth 300dp leaves 256dp, and 256 / 40 gives 6 fitting slots. With 8 agents,
    // overflow is needed and (256 - 36) / 40 gives 5 visible tiles plus "+3". With 5 agents, all 5
    // show and no button appears.
    val fittingSlots = (availableTileSpace / tileSize).toInt().coerceAtLeast(0)
    val usesOverflow = agents.size > fittingSlots
    val visibleSlots = if (usesOverflow) {
        ((availableTileSpace - trailingButtonWidth) / tileSize).toInt().coerceAtLeast(0)
    } else {
        agents.size
    }
    // Open state of the overflow menu, local to this composable. Only the menu's dismiss request
    // closes it.
    val overflowExpanded = remember { mutableStateOf(false) }

    Row(verticalAlignment = Alignment.CenterVertically) {
        // This mode uses a smaller 36dp monitor than the 44dp one in the motion layout.
        ComputerMonitor(
            size = 36.dp,
            phase = computerPhase,
            computers = computers,
            computerName = computerName,
            additionalComputerIds = additionalComputerIds,
            canChooseCloudTargets = canChooseCloudTargets,
            onChooseCloudComputer = onChooseCloudComputer,
            onToggleAdditionalComputer = onToggleAdditionalComputer,
            refreshFailed = refreshFailed,
            onChoose = onChooseComputer,
            onRetry = onRetryComputers,
            onBindGuide = onBindGuide,
            onAgentControl = if (computerPhase is AgentRailComputerPhase.Chosen) {
                // Remembered per state object, so the monitor keeps the same lambda across
                // recompositions. It opens the agent display control sheet for the chosen computer.
                remember(computerChosen) { { writeComputerChosen(computerChosen, true) } }
            } else {
                // With no Chosen phase there is no device to configure, so no control entry.
                null
            },
        )
        // Keys combine scopeKey and agent id, so per-tile remembered state, such as the long-press
        // menu flag, belongs to one agent in one scope and does not move to another tile when the
        // order changes.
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
        // The button and the DropdownMenu share one Box, so the menu opens anchored to the "+n"
        // button.
        if (usesOverflow) {
            Box(contentAlignment = Alignment.TopStart) {
                TextButton(
                    onClick = { openOverflowMenu(overflowExpanded) },
                    modifier = Modifier.width(trailingButtonWidth),
                    contentPadding = PaddingValues(0.dp),
                ) {
                    // Shows how many agents were left out of the row.
                    overflowLabel(agents, visibleSlots)
                }
                DropdownMenu(
                    expanded = overflowMenuExpandedValue(overflowExpanded),
                    onDismissRequest = { closeOverflowMenu(overflowExpanded) },
                ) {
                    // Lists exactly the agents that take(visibleSlots) skipped, so every agent
                    // appears either in the row or in the menu.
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

/**
 * Small accessors over the overflow flag. openOverflowMenu runs from the button click,
 * closeOverflowMenu from the dismiss request.
 */
private fun overflowMenuExpandedValue(state: MutableState<Boolean>): Boolean = state.value

private fun openOverflowMenu(state: MutableState<Boolean>) {
    state.value = true
}

private fun closeOverflowMenu(state: MutableState<Boolean>) {
    state.value = false
}

/**
 * Wraps a 34dp AgentLogoTile in a Column as wide as the slot (40dp here), centred horizontally.
 * The usageDetail lambda is remembered per usageText and agent, so it stays the same object while
 * those are unchanged.
 */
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
        AgentLogoTile(
            snapshot = agent,
            isSelected = id in preferredSelection,
            tileSize = 34.dp,
            onSelect = onChip,
            showDetailMenu = agentDisplayConfig.showUsage,
            usageDetail = remember(usageText, agent) { { usageText(agent.id) } },
        )
    }
}

/**
 * Builds one menu item per overflowed agent. Choosing an item calls onChip but does not close the
 * menu, so several agents can be toggled in one visit.
 */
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
    // For example, with 8 agents and visibleSlots 5, this yields the agents at positions 5, 6 and
    // 7.
    val hiddenAgents: List<PreferredMacAgentSnapshot> =
        agents.drop(visibleSlots)
    hiddenAgents.forEach { agent ->
        key(agentDisplayStore.scopeKey, agent.id.raw) {
            DropdownMenuItem(
                text = { Text(agent.id.displayName, fontSize = 12.sp, maxLines = 1) },
                leadingIcon = {
                    Box(Modifier.width(tileSize), contentAlignment = Alignment.Center) {
                        // The leading icon is a full AgentLogoTile, so its own tap also calls
                        // onChip, and a long press opens the usage menu when usage is shown.
                        AgentLogoTile(
                            snapshot = agent,
                            isSelected = agent.id in preferredSelection,
                            tileSize = 38.dp,
                            onSelect = onChip,
                            showDetailMenu = agentDisplayConfig.showUsage,
                            usageDetail = remember(usageText, agent) { { usageText(agent.id) } },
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

/**
 * For example, 8 agents with 5 visible gives "+3". If visibleSlots is 0, every agent is counted.
 */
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
    // For example, 7 agents with primaryCount 0 make rows of 3, 3 and 1. Each tile is keyed by
    // scopeKey and agent id.
    val rows = agents.drop(primaryCount).chunked(3)
    for (rowAgents in rows) {
        Row(
            modifier = Modifier.padding(8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            for (snapshot in rowAgents) {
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

/**
 * A single-line, end-aligned hint, ellipsized to fit a fixed 16dp height.
 */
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

/**
 * Passes every argument by position to ComputerMonitor, so each one lands on the ComputerMonitor
 * parameter at the same position, whatever its name is here.
 */
@Composable
private fun ComputerMonitorSection(
    tileSize: Dp,
    phase: AgentRailComputerPhase,
    configuration: List<Pair<String, String>>,
    statusLabel: String?,
    selectedAgentIds: List<String>,
    tile: Boolean,
    p: (String) -> Unit,
    environment: (String) -> Unit,
    monitor: Boolean,
    payloadAdapter: (String) -> Unit,
    update: () -> Unit,
    animation: () -> Unit,
) {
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

/**
 * Tiles are keyed by agent id alone. Selection compares ids for equality against selectedIds, so
 * order and duplicates in that list do not matter.
 */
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
        key(snapshot.id.raw) {
            val selected = selectedIds.any { it == snapshot.id }
            // Only highlighted while the rail is expanded and the agent is among the latest ones.
            val highlighted = expandedAgents.value && latestAgents.any { it.id == snapshot.id }
            AgentLogoTile(
                snapshot,
                selected,
                tileSize,
                onSelectAgent,
                isComputerFocused = highlighted,
            )
        }
    }
}

/**
 * The same condition, rail expanded and at least one visible tile, controls the content
 * description, whether the button is clickable, and whether its semantics are cleared. When
 * collapsed, the button is inert and invisible to accessibility.
 */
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

/**
 * A square monitor button that opens a dropdown of computer actions. The optional onAgentControl
 * adds a control entry at the top of that menu.
 */
@Composable
private fun ComputerMonitor(
    size: Dp, phase: AgentRailComputerPhase, computers: List<Pair<String, String>>,
    computerName: String?,
    additionalComputerIds: List<String>,
    canChooseCloudTargets: Boolean,
    onChooseCloudComputer: (String) -> Unit,
    onToggleAdditionalComputer: (String) -> Unit,
    refreshFailed: Boolean, onChoose: (String) -> Unit, onRetry: () -> Unit,
    onBindGuide: () -> Unit,
    onAgentControl: (() -> Unit)? = null,
) {
    // The MutableState itself is passed to the menu content so its items can close the menu. The
    // local open delegate reads and writes the same state.
    val openState = remember { mutableStateOf(false) }
    var open by openState
    val interaction = remember { MutableInteractionSource() }
    // indication is null, so the only press feedback is the scale or alpha change in
    // graphicsLayer, which this pressed flag drives.
    val pressed by interaction.collectIsPressedAsState()
    val reduceMotion = systemReduceMotion()
    val chosen = phase is AgentRailComputerPhase.Chosen
    // A name that is blank after trimming falls back to the localized choose-a-computer label.
    // This label becomes the button's accessibility description.
    val label = computerName?.trim()?.takeIf { it.isNotEmpty() }
        ?: if (L10n.isZh()) "选择电脑" else "Choose a computer"

    Box(contentAlignment = Alignment.TopStart) {
        // Corners are rounded at 28% of the size, about 10dp for a 36dp button. A chosen computer
        // gets a white fill, otherwise the background is transparent.
        Box(
            modifier =
                Modifier.size(size)
                    .graphicsLayer {
                        // Reduced motion fades instead of shrinking while pressed
                        if (pressed && reduceMotion) alpha = 0.65f
                        val scale = if (pressed && !reduceMotion) 0.96f else 1f
                        scaleX = scale
                        scaleY = scale
                    }
                    .clip(RoundedCornerShape(size * 0.28f))
                    .background(if (chosen) Color.White else Color.Transparent)
                    .border(1.dp, Color.Black.copy(alpha = 0.18f), RoundedCornerShape(size * 0.28f))
                    .clickable(interactionSource = interaction, indication = null) { open = true }
                    .semantics { contentDescription = label },
            contentAlignment = Alignment.Center,
        ) {
            // The glyph is 42% of the button size and drawn darker when a computer is chosen.
            MonitorGlyph(
                if (chosen) Color.Black.copy(alpha = 0.8f) else Color.Black.copy(alpha = 0.35f),
                Modifier.size(size * 0.42f),
            )
        }
        // The badge number is the count of extra computers plus one. For example, 2 extras show
        // "3".
        if (additionalComputerIds.isNotEmpty()) {
            Text(
                (additionalComputerIds.size + 1).toString(),
                modifier = Modifier.align(Alignment.TopEnd)
                    .background(Color.White, RoundedCornerShape(7.dp))
                    .padding(horizontal = 3.dp),
                fontSize = 10.sp,
            )
        }
        // The menu closes on dismiss or when one of its items sets menuOpen to false.
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            computerMonitorMenuContent(
                onClear = onAgentControl,
                onSelectDefault = onBindGuide,
                showSecondaryItem = refreshFailed,
                onSelectSecondary = onRetry,
                showTaskItems = canChooseCloudTargets,
                computers = computers,
                onPickTask = onChooseCloudComputer,
                onPickAlso = onToggleAdditionalComputer,
                onOpenComputer = onChoose,
                selectedExtras = additionalComputerIds,
                menuOpen = openState,
                phase = phase,
            )
        }
    }
}

// Dropdown menu content of the computer picker in ComputerMonitor.
@Composable
private fun ColumnScope.computerMonitorMenuContent(
    onClear: (() -> Unit)?,
    onSelectDefault: () -> Unit,
    showSecondaryItem: Boolean,
    onSelectSecondary: () -> Unit,
    showTaskItems: Boolean,
    computers: List<Pair<String, String>>,
    onPickTask: (String) -> Unit,
    onPickAlso: (String) -> Unit,
    onOpenComputer: (String) -> Unit,
    selectedExtras: List<String>,
    menuOpen: MutableState<Boolean>,
    phase: AgentRailComputerPhase?,
) {
    // The control entry appears only when a callback is given. ConstrainedContent passes one only
    // in the Chosen phase, and the motion-layout monitor passes none.
    if (onClear != null) {
        DropdownMenuItem(
            text = { Text(unselectComputerLabel()) },
            onClick = {
                menuOpen.value = false
                onClear()
            },
        )
    }
    // Always present. It closes the menu and then calls the bind-guide callback.
    DropdownMenuItem(
        text = { Text(defaultComputerLabel()) },
        onClick = {
            menuOpen.value = false
            onSelectDefault()
        },
    )
    // The retry entry appears only after a failed refresh.
    if (showSecondaryItem) {
        DropdownMenuItem(
            text = { Text(secondaryComputerLabel()) },
            onClick = {
                menuOpen.value = false
                onSelectSecondary()
            },
        )
    }
    // Per-computer task items appear only when cloud targets can be chosen. The computer that
    // matches the Chosen phase id gets a check mark.
    if (showTaskItems) {
        computers.forEach { (id, name) ->
            val chosenId = (phase as? AgentRailComputerPhase.Chosen)?.id
            DropdownMenuItem(
                text = {
                    val checkTask = if (id == chosenId) "✓ " else ""
                    val taskLabel = if (L10n.isZh()) {
                        "任务使用：$name"
                    } else {
                        "Use for tasks: $name"
                    }
                    Text("$checkTask$taskLabel")
                },
                onClick = {
                    menuOpen.value = false
                    onPickTask(id)
                },
            )
            // The also-use toggle appears only once a computer is chosen, and only for the other
            // computers.
            if (chosenId != null && id != chosenId) {
                val alsoSelected = id in selectedExtras
                // Toggles stay enabled while fewer than 7 extras are selected, which allows up to
                // 8 computers counting the chosen one. At 7 extras, unselected computers are
                // disabled, but selected ones can still be removed.
                val maxComputers = 8
                // Toggling an extra computer keeps the menu open.
                DropdownMenuItem(
                    text = {
                        val alsoCheck = if (alsoSelected) "✓ " else ""
                        val alsoLabel = if (L10n.isZh()) {
                            "同时使用：$name"
                        } else {
                            "Also use: $name"
                        }
                        Text("$alsoCheck$alsoLabel")
                    },
                    onClick = {
                        onPickAlso(id)
                    },
                    enabled = alsoSelected || selectedExtras.size < maxComputers - 1,
                )
            }
        }
    }
    // Open-computer items are listed for every computer whatever the phase, after all the other
    // entries.
    computers.forEach { (id, name) ->
        DropdownMenuItem(
            text = {
                val prefix = if (L10n.isZh()) "打开电脑：" else "Open computer: "
                Text(prefix + name)
            },
            onClick = {
                menuOpen.value = false
                onOpenComputer(id)
            },
        )
    }
}

@Composable
private fun MonitorGlyph(
    tint: Color,
    modifier: Modifier = Modifier,
) {
    Icon(
        LucideIcons.Monitor,
        contentDescription = null,
        tint = tint,
        modifier = modifier,
    )
}

// Reduced motion is on when the system animator duration scale is 0.
@Composable
private fun systemReduceMotion(): Boolean {
    // The setting is read once per Context and remembered, so a change made while the screen is
    // shown is not seen until the Context changes. If the setting is missing, the default 1f
    // counts as motion on.
    val context = LocalContext.current
    return remember(context) {
        Settings.Global.getFloat(
            context.contentResolver,
            Settings.Global.ANIMATOR_DURATION_SCALE,
            1f,
        ) == 0f
    }
}

@Composable
private fun AgentLogoTile(
    snapshot: PreferredMacAgentSnapshot,
    isSelected: Boolean,
    tileSize: Dp,
    onSelect: (PreferredMacAgentId) -> Unit,
    modifier: Modifier = Modifier,
    isComputerFocused: Boolean = false,
    showDetailMenu: Boolean = true,
    usageDetail: () -> String = { "" },
) {
    // Keyed on the agent id, so a tile that starts showing a different agent starts with its menu
    // closed.
    var menuExpanded by remember(snapshot.id) { mutableStateOf(false) }
    val showHalo = PreferredMacAgentPolicy.showsSelectionHalo(
        isSelected = isSelected,
        isReady = snapshot.available,
    )
    Box(modifier = modifier) {
        Box(
            modifier = Modifier
                .size(tileSize)
                .drawBehind {
                    // Decorations are sized against a 34dp reference tile and never grow beyond it.
                    val scale = min(1f, size.minDimension / 34.dp.toPx())
                    // At scale 1 the stroke is 1dp, and decorations fit a 28dp square. For
                    // example, a 17dp tile uses scale 0.5, so the stroke is 0.5dp and the square
                    // is 14dp.
                    val stroke = 1.dp.toPx() * scale
                    val sizePx = 28.dp.toPx() * scale
                    if (showHalo) {
                        // At scale 1 the radius is (31 - 1) / 2 = 15dp, so the outlined circle's
                        // outer edge reaches 15.5dp. The halo is drawn before the ring, so the
                        // ring paints on top of it.
                        val radius = (31.dp.toPx() * scale - stroke) / 2f
                        drawCircle(color = Color(0xFF60758A).copy(alpha = 0.08f), radius = radius)
                        drawCircle(
                            color = Color(0xFF60758A).copy(alpha = 0.4f),
                            radius = radius,
                            style = Stroke(width = stroke),
                        )
                    }
                    if (showDetailMenu && PreferredMacAgentPolicy.showsUsageRing(snapshot)) {
                        // Without a usedPercent, no ring is drawn, but the halo drawn above stays.
                        val usedPercent = snapshot.usedPercent ?: return@drawBehind
                        val fillPercent = PreferredMacAgentPolicy.ringFillPercent(usedPercent)
                        // For example, a fill percent of 25 sweeps 90 degrees.
                        val sweepAngle = (fillPercent / 100f) * 360f
                        val tone = PreferredMacAgentPolicy.ringTone(usedPercent)
                        val baseColor = when (tone) {
                            PreferredMacAgentUsageTone.HEALTHY -> Color(0xFF2EC76B)
                            PreferredMacAgentUsageTone.WARNING -> Color(0xFFEB9E2E)
                            PreferredMacAgentUsageTone.CRITICAL -> Color(0xFFDB3838)
                        }
                        // A muted ring keeps its tone's colour at 38% alpha.
                        val color = if (PreferredMacAgentPolicy.usageRingMuted(snapshot)) {
                            baseColor.copy(alpha = 0.38f)
                        } else {
                            baseColor
                        }
                        // At scale 1 the ring is about 24.2dp wide (28 x 38 / 44), centred
                        // horizontally by offset and vertically by the topLeft calculation. The
                        // stroke is about 2.2dp wide (28 x 3.5 / 44).
                        val ringSize = sizePx * 38f / 44f
                        val offset = (size.width - ringSize) / 2f
                        // A zero or negative sweep draws nothing, so an empty ring leaves no
                        // rounded-cap dot.
                        if (sweepAngle <= 0f) return@drawBehind
                        // The ring starts at 12 o'clock and runs clockwise.
                        drawArc(
                            color = color,
                            startAngle = -90f,
                            sweepAngle = sweepAngle,
                            useCenter = false,
                            topLeft = Offset(offset, (size.height - ringSize) / 2f),
                            size = Size(ringSize, ringSize),
                            style = Stroke(width = sizePx * 3.5f / 44f, cap = StrokeCap.Round),
                        )
                    }
                }
                .combinedClickable(
                    onLongClick = {
                        if (showDetailMenu) {
                            // A long press opens the usage menu only when usage details are shown.
                            // A tap always calls onSelect.
                            menuExpanded = true
                        }
                    },
                    onClick = { onSelect(snapshot.id) },
                )
                .semantics { selected = isSelected },
            contentAlignment = Alignment.Center,
        ) {
            // The icon size is fixed at 30dp whatever the tile size.
            Tooltip(label = snapshot.id.displayName) {
                Icon(
                    painter = painterResource(logoRes(snapshot.id)),
                    contentDescription = snapshot.id.displayName,
                    tint = Color.Unspecified,
                    modifier = Modifier.size(30.dp),
                )
            }
        }
        DropdownMenu(
            expanded = menuExpanded,
            onDismissRequest = { menuExpanded = false },
        ) {
            Text(
                text = snapshot.id.displayName,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                fontWeight = FontWeight.SemiBold,
            )
            // A blank usageDetail falls back to the snapshot. For example, usedPercent 30 gives
            // "70% remaining" in English, and no usedPercent gives the usage-unavailable text. The
            // default usageDetail returns "", so callers that pass none always get this fallback.
            val usageSummary = usageDetail().ifBlank {
                snapshot.usedPercent?.let { usedPercent ->
                    val remaining = 100 - usedPercent
                    if (L10n.isZh()) "剩余 $remaining%" else "$remaining% remaining"
                } ?: if (L10n.isZh()) "暂未获取用量" else "Usage unavailable"
            }
            Text(
                text = usageSummary,
                modifier = Modifier
                    .width(260.dp)
                    .padding(horizontal = 16.dp, vertical = 8.dp),
                fontSize = 13.sp,
            )
        }
    }
}

/**
 * Any agent id not listed below reuses the CC drawable.
 */
private fun logoRes(agentId: PreferredMacAgentId): Int = when (agentId) {
    PreferredMacAgentId.CC -> R.drawable.agent_claude_mark
    PreferredMacAgentId.CODEX -> R.drawable.agent_codex_mark
    PreferredMacAgentId.CURSOR -> R.drawable.agent_cursor_mark
    PreferredMacAgentId.GROK -> R.drawable.agent_grok_mark
    PreferredMacAgentId.OPENCODE -> R.drawable.agent_opencode_mark
    else -> R.drawable.agent_claude_mark
}

// Labels of the computer menu's fixed rows: agent display control, bind guide and retry.
private fun unselectComputerLabel(): String = if (L10n.isZh()) "Agent 控制" else "Agent Control"

private fun defaultComputerLabel(): String = if (L10n.isZh()) "连接新电脑" else "Connect a computer"

/**
 * The retry entry reuses the shared L10n.retry string.
 */
private fun secondaryComputerLabel(): String = L10n.retry

/** Names [content] by [label] for accessibility; the tile's own long press keeps its usage menu. */
@Composable
private fun Tooltip(label: String, content: @Composable () -> Unit) {
    // mergeDescendants makes the icon and its label read as one accessibility node.
    Box(Modifier.semantics(mergeDescendants = true) { contentDescription = label }) { content() }
}
