/*
 * Shows a bottom sheet where the user reorders agents by dragging, picks a sort mode, toggles
 * usage display and sees the sync state of those settings. All state comes from AgentDisplayStore:
 * its state flow gives the preferences and a status string, and every edit goes back through
 * control.move, control.update or control.resolveConflict. The row order comes from
 * preferences.ordered, which gets the display ids and each tile's remaining percent. Drag state
 * stays local to the sheet and only becomes a store call once the offset crosses half a row.
 */
package com.belmevo.app.ui.chat

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import com.belmevo.app.ui.theme.QuanemexColors
import com.belmevo.app.util.L10n
import kotlin.math.roundToInt

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AgentDisplayControlSheet(
    control: AgentDisplayStore,
    tiles: List<PreferredMacAgentSnapshot>,
    computerName: String?,
    onDismiss: () -> Unit,
) {
    // collectAsState recomposes the sheet on each store emission, so the rows, switch and status
    // text all track the store.
    val sync by control.state.collectAsState()
    val preferences = sync.preferences
    val zh = L10n.isZh
    val displayIds = PreferredMacAgentId.DISPLAY_ORDER.map { it.displayPreferenceId }
    // Remaining percent is 100 minus usedPercent, so a tile at 30% used maps to 70. A tile with no
    // usedPercent maps to null. If two tiles share a preference id, associate keeps the last one.
    val displayPreferences = preferences.ordered(displayIds, tiles.associate { it.id.displayPreferenceId to it.usedPercent?.let { percent -> 100 - percent } })
    // pointerInput(id) does not restart when the order changes, so its drag callback reads the
    // order through this holder instead of a copy captured when the gesture began.
    val latestDisplayPreferences = rememberUpdatedState(displayPreferences)
    // This must match the 64.dp Row height so that one row of drag distance equals one position.
    val rowHeight = with(LocalDensity.current) { 64.dp.toPx() }
    // Only the row whose id matches is translated by dragOffsetY. It holds the drag distance not
    // yet turned into moves, in pixels.
    var dragAgentId by remember { mutableStateOf<String?>(null) }
    var dragOffsetY by remember { mutableFloatStateOf(0f) }

    // Moves an agent by the given number of positions and stores the full order in custom sort mode.
    // An id not in the current order, such as a row removed mid-drag, is ignored, and a move
    // clamped back to its start writes nothing.
    fun move(id: String, delta: Int) {
        control.move(id, delta, latestDisplayPreferences.value, displayIds)
    }

    // Keyed on control, so the refresh runs when the sheet first composes and again only if a
    // different store is passed.
    LaunchedEffect(control) { control.refresh(true) }
    ModalBottomSheet(onDismissRequest = onDismiss) {
        LazyColumn(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp).navigationBarsPadding(),
            contentPadding = PaddingValues(bottom = 24.dp),
        ) {
            item {
                Text(if (zh) "Agent 控制" else "Agent Control", style = MaterialTheme.typography.titleLarge)
                Text(computerName ?: "", modifier = Modifier.padding(vertical = 8.dp), style = MaterialTheme.typography.bodySmall)
            }
            // Using the id as key keeps each row's gesture state attached to the agent as it
            // moves. LazyColumn requires these ids to be unique.
            items(displayPreferences, key = { it }) { id ->
                val tile = tiles.firstOrNull { it.id.displayPreferenceId == id }
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(64.dp)
                        .graphicsLayer { translationY = if (dragAgentId == id) dragOffsetY else 0f }
                        .pointerInput(id) {
                            // Example at 168 px per row: a 90 px drag rounds 0.54 to one step and
                            // moves the agent down one place, leaving -78 px. An upward drag gives
                            // negative steps.
                            detectVerticalDragGestures(
                                onDragStart = { dragAgentId = id; dragOffsetY = 0f },
                                onDragEnd = { dragAgentId = null; dragOffsetY = 0f },
                                onDragCancel = { dragAgentId = null; dragOffsetY = 0f },
                                onVerticalDrag = { change, amount ->
                                    change.consume()
                                    dragOffsetY += amount
                                    val steps = (dragOffsetY / rowHeight).roundToInt()
                                    if (steps != 0) {
                                        move(id, steps)
                                        // Subtracting the steps already applied keeps the offset
                                        // relative to the row's new slot. Without it, the same
                                        // offset would trigger the move again on every event.
                                        dragOffsetY -= steps * rowHeight
                                    }
                                },
                            )
                        },
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The raw preference id is shown as the label.
                    Text(id, modifier = Modifier.weight(1f))
                    if (preferences.showUsage) {
                        // Shows the remaining share, for example "75%" when 25 is used. Nothing
                        // appears when the tile or its usage is missing.
                        tile?.usedPercent?.let { used -> Text("${100 - used}%", style = MaterialTheme.typography.bodySmall) }
                    }
                }
            }
            item {
                HorizontalDivider(modifier = Modifier.padding(vertical = 12.dp))
                Text(if (zh) "会话中的 Agent" else "Agents in conversations", style = MaterialTheme.typography.titleMedium)
                Text(if (zh) "排序方式" else "Sort by", modifier = Modifier.padding(top = 12.dp, bottom = 8.dp))
                // Selecting a sort mode copies the current preferences with the new mode and hands
                // them to the store.
                AgentDisplaySortControl(preferences.sortMode) { mode -> control.update { it.copy(sortMode = mode) } }
                Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                    Text(if (zh) "显示用量" else "Show usage", modifier = Modifier.weight(1f))
                    Switch(
                        checked = preferences.showUsage,
                        onCheckedChange = { value -> control.update { it.copy(showUsage = value) } },
                        modifier = Modifier.semantics { contentDescription = if (zh) "显示用量" else "Show usage" },
                        colors = SwitchDefaults.colors(
                            checkedThumbColor = Color.White,
                            checkedTrackColor = Color(0xFF007AFF),
                            checkedBorderColor = Color.Transparent,
                        ),
                    )
                }
                // Status messages follow this note. A status other than "pending", "offline" or
                // "conflict" adds no text.
                Text(if (zh) "顺序和显示设置会与这台电脑同步。隐藏不会断开连接或停止任务。" else "Order and visibility sync with this computer. Hiding does not disconnect or stop work.", style = MaterialTheme.typography.bodySmall)
                if (sync.status == "pending") Text(if (zh) "正在同步…" else "Syncing…")
                if (sync.status == "offline") {
                    Text(if (zh) "暂未同步，已保存在本机。" else "Saved locally; not synced yet.")
                    // Retry makes the same refresh call as the sheet's opening effect.
                    TextButton(onClick = { control.refresh(true) }) { Text(if (zh) "重试" else "Retry") }
                }
                if (sync.status == "conflict") {
                    Text(if (zh) "另一端已更新设置。" else "Settings changed on another device.")
                    // false is wired to "Use latest" and true to "Keep my changes", so swapping
                    // the arguments swaps the outcomes.
                    TextButton(onClick = { control.resolveConflict(false) }) { Text(if (zh) "使用最新设置" else "Use latest") }
                    TextButton(onClick = { control.resolveConflict(true) }) { Text(if (zh) "保留本次修改" else "Keep my changes") }
                }
            }
        }
    }
}

@Composable
private fun AgentDisplaySortControl(mode: String?, onSelect: (String) -> Unit) {
    val zh = L10n.isZh
    // Any mode other than "remaining", including null, animates the indicator to the custom side
    // over 200 ms.
    val selection by animateFloatAsState(if (mode == "remaining") 1f else 0f, animationSpec = tween(200), label = "agentSortSelection")
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(QuanemexColors.surfaceHover)
            .padding(3.dp)
            .height(IntrinsicSize.Min)
            .drawBehind {
                // In right-to-left layout the Row puts "custom" on the right, so the fraction is
                // mirrored to keep the indicator under the selected option.
                val indicatorSelection = if (layoutDirection == LayoutDirection.Rtl) 1f - selection else selection
                // The indicator is half the row wide and slides by half the width times the
                // fraction. With a 300 px row, 0.5 mid-animation puts it at x = 75 and 1 puts it
                // at 150.
                drawRoundRect(
                    color = QuanemexColors.surfaceLight,
                    topLeft = Offset(size.width / 2f * indicatorSelection, 0f),
                    size = Size(size.width / 2f, size.height),
                    cornerRadius = CornerRadius(7.dp.toPx()),
                )
            }
            .selectableGroup()
            .semantics { contentDescription = if (zh) "排序方式" else "Sort by" },
    ) {
        // Each option is a radio-role selectable. With a null mode neither is marked selected,
        // although the indicator rests on "custom".
        listOf("custom", "remaining").forEach { option ->
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    .heightIn(min = 48.dp)
                    .clip(RoundedCornerShape(7.dp))
                    .selectable(selected = mode == option, role = Role.RadioButton) { onSelect(option) }
                    .padding(horizontal = 12.dp, vertical = 10.dp),
                contentAlignment = Alignment.Center,
            ) {
                // The selected option's label uses the primary text colour and the other uses the
                // secondary colour.
                Text(if (option == "custom") (if (zh) "自定义" else "Custom order") else (if (zh) "剩余额度" else "Remaining quota"), color = if (mode == option) QuanemexColors.textPrimary else QuanemexColors.textSecondary, textAlign = TextAlign.Center, style = MaterialTheme.typography.labelLarge)
            }
        }
    }
}
