package com.belmevo.app.ui.chat

import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import com.belmevo.app.util.L10n

// Lays out the row of preferred Mac agent tiles, with its expansion state,
// drag handling and hint text. With a display control, the tiles follow the
// stored display preferences and a control sheet can be shown.
@Composable
fun PreferredMacAgentRail(
    tiles: List<PreferredMacAgentSnapshot>,
    selected: List<PreferredMacAgentId>,
    onToggle: (PreferredMacAgentId) -> Unit,
    displayControl: AgentDisplayStore? = null,
    usageDescription: (PreferredMacAgentId) -> String = { defaultLabel(it) },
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
    if (displayControl != null) {
        val state by displayControl.state.collectAsState()
        val scope = displayControl.scopeKey
        // Keyed on the store's scope key, so a scope change starts with the control sheet closed.
        val expanded = remember(scope) { mutableStateOf(false) }
        val prefs = state.preferences
        val orderedPrefIds = PreferredMacAgentId.DISPLAY_ORDER.map { it.displayPreferenceId }
        // Remaining percentage per tile, used by the preferences for ordering.
        val usedPercentById = tiles.associate { it.id.displayPreferenceId to it.usedPercent?.let { used -> 100 - used } }
        // Order comes from the stored preferences; hidden ids are dropped, and so are ids that
        // have no matching tile.
        val ordered = prefs.ordered(orderedPrefIds, usedPercentById)
            .filterNot { it in prefs.hidden }
            .mapNotNull { id -> tiles.firstOrNull { it.id.displayPreferenceId == id } }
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
        if (expanded.value) {
            AgentDisplayControlSheet(store = displayControl, tiles = tiles, computerName = computerName, onDismiss = { expanded.value = false })
        }
        // The display-control path ends here, so the focus, drag and hint logic below applies only
        // without a display control.
        return
    }

    val responsePhase = AgentRailComputerPolicy.showsMonitor(true, computerPhase, refreshFailed)
    // Starts expanded if the composer is already focused; the effect below only ever expands, so
    // losing focus never collapses the rail.
    val expanded = remember { mutableStateOf(composerFocused) }
    LaunchedEffect(composerFocused) {
        if (composerFocused) expanded.value = true
    }
    val dragOffset = remember { mutableFloatStateOf(0f) }
    val motionSpec: FiniteAnimationSpec<Float> =
        if (systemReduceMotion()) tween(durationMillis = 150) else spring(dampingRatio = 1f, stiffness = 247f)
    val tilesToShow = PreferredMacAgentPolicy.visibleTiles(tiles)
    val progress = animateFloatAsState(
        targetValue = if (expanded.value) 1f else 0f,
        animationSpec = motionSpec,
        label = "mac-agent-expansion",
    )
    val fixedTileSize = 44.dp
    // With extra computers, the hint lists the current computer first, then each extra one. Ids
    // not found in the list get a fallback label. For example, computerName "Studio" with extras
    // [a, b], where only a maps to "Laptop", gives "Studio · Laptop · Removed computer".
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
    AgentRailMotionLayout(
        progress = progress,
        monitorPresent = responsePhase,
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
        hint = { railHint(hintText, expanded) },
        monitor = {
            railFooter(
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
        tiles = { tileRow(tilesToShow, selected, fixedTileSize, onToggle, tiles, expanded) },
        tail = { railTail(tilesToShow, expanded) },
    )
}
