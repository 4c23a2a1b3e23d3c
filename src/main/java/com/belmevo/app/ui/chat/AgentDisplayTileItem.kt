/*
 * Draws one row of a reorderable agent list, with a drag handle, the agent's name and connection
 * note, and a visibility toggle. The row's string id is matched back to a DISPLAY_ORDER entry,
 * which counts as available when any tile snapshot has that entry as its id. Drag gestures and the
 * two accessibility actions both reorder through control.move. They read latestOrder at call time,
 * so each step sees the order the previous step left. The dragged id and the drag distance are
 * state shared across rows, and only the row whose id equals dragged is drawn lifted and offset.
 */
package com.belmevo.app.ui.chat

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex

import com.belmevo.app.ui.icons.LucideIcons

/**
 * rowHeight must be in the same units as the drag deltas, because it sets how far the finger
 * travels before one swap happens.
 */
class AgentDisplayTileItem(
    private val items: List<String>,
    private val tiles: List<PreferredMacAgentSnapshot>,
    private val configuration: AgentDisplayConfiguration,
    private val dragged: MutableState<String?>,
    private val distance: MutableFloatState,
    private val zh: Boolean,
    private val latestOrder: State<List<String>>,
    private val control: AgentDisplayStore,
    private val known: List<String>,
    private val rowHeight: Float,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val id = items[index]
        // first throws if no DISPLAY_ORDER entry maps to id through displayPreferenceId, so items
        // may hold only such ids; "claude" resolves to the entry whose raw id is "cc".
        val tile = PreferredMacAgentId.DISPLAY_ORDER.first { it.displayPreferenceId == id }
        val available = tiles.any { it.id == tile }
        val hidden = id in configuration.hidden
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .height(64.dp)
                    .zIndex(if (dragged.value == id) 1f else 0f)
                    .graphicsLayer {
                        if (dragged.value == id) {
                            // distance holds only the drag travel not yet used up by swaps, so the
                            // row stays under the finger within its current slot.
                            translationY = distance.floatValue
                            scaleX = 1.015f
                            scaleY = 1.015f
                            shadowElevation = 10f
                        } else if (!available) {
                            // Offline rows are dimmed but stay in the list.
                            alpha = 0.6f
                        }
                    },
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                LucideIcons.gripVertical,
                contentDescription = if (zh) "拖动调整顺序" else "Drag to reorder",
                modifier =
                    Modifier
                        .size(44.dp)
                        .semantics {
                            role = Role.Button
                            stateDescription =
                                if (available) {
                                    if (zh) "按住拖动，或选中后用上下方向键。" else "Drag or use arrow keys after selecting."
                                } else {
                                    if (zh) {
                                        "尚未连接，不能改变正式发布位置。"
                                    } else {
                                        "Offline; its launch position cannot change yet."
                                    }
                                }
                            // The move actions exist only for available rows, which matches the
                            // drag start check below.
                            if (available) {
                                val labels = if (zh) listOf("向上移动", "向下移动") else listOf("Move up", "Move down")
                                // -1 moves the entry up one row, 1 moves it down one row
                                val steps = listOf(-1, 1)
                                val actions =
                                    steps.zip(labels).map { (step, label) ->
                                        CustomAccessibilityAction(label) {
                                            control.move(id, step, latestOrder.value, known)
                                        }
                                    }
                                customActions = actions
                            }
                        }
                        .pointerInput(id, available) {
                            // Keying on available restarts the detector when connection changes;
                            // without it, onDragStart would keep testing a stale value.
                            detectDragGestures(
                                onDragStart = {
                                    if (available) {
                                        dragged.value = id
                                        distance.floatValue = 0f
                                    }
                                },
                                onDrag = { _, amount ->
                                    if (dragged.value == id) {
                                        // Example: with rowHeight 64, distance 0 and a drag of 40,
                                        // offset 40 passes 32, so the row moves down once and
                                        // offset becomes -24, drawing it slightly above its new
                                        // slot.
                                        var offset = distance.floatValue + amount.y
                                        while (offset > rowHeight * 0.5f) {
                                            // When move reports false the loop stops. The offset
                                            // is then kept, so the row follows the finger without
                                            // swapping any further.
                                            if (!control.move(id, 1, latestOrder.value, known)) break
                                            offset -= rowHeight
                                        }
                                        // This is the mirror case for dragging upward, using the
                                        // same half-row threshold.
                                        while (offset < -rowHeight * 0.5f) {
                                            if (!control.move(id, -1, latestOrder.value, known)) break
                                            offset += rowHeight
                                        }
                                        // The leftover is stored so the next drag event continues
                                        // from it, rather than starting again from zero.
                                        distance.floatValue = offset
                                    }
                                },
                                onDragEnd = {
                                    dragged.value = null
                                    distance.floatValue = 0f
                                },
                                onDragCancel = {
                                    dragged.value = null
                                    distance.floatValue = 0f
                                },
                            )
                        }
                        .padding(10.dp),
            )
            // The weight takes the remaining width and pushes the toggle to the row's end.
            Column(Modifier.weight(1f)) {
                Text(tile.displayName)
                if (!available) {
                    val status = if (zh) "尚未在这台电脑接入" else "Not connected on this computer"
                    Text(
                        status,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
            // Visibility can be changed only for available agents. visibilityIcon returns a
            // composable that the trailing call invokes, chosen by the current hidden state.
            IconButton(onClick = ToggleVisibilityAction(control, id), enabled = available) {
                visibilityIcon(hidden, zh)()
            }
        }
    }
}
