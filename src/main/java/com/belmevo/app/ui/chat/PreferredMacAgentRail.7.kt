package com.belmevo.app.ui.chat

import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belmevo.app.R
import com.belmevo.app.util.L10n
import kotlin.math.min

/**
 * Agent logo tile: tap selects the agent, and long press opens a usage menu only when
 * showDetailMenu is set.
 */
@Composable
private fun AgentLogoTile(
    snapshot: PreferredMacAgentSnapshot,
    isSelected: Boolean,
    tileSize: Dp,
    onSelect: (PreferredMacAgentId) -> Unit,
    modifier: Modifier = Modifier,
    isComputerFocused: Boolean,
    showDetailMenu: Boolean,
    usageDetail: () -> String,
) {
    // Keyed on the agent id, so a tile that switches to another agent starts with its menu closed.
    var menuExpanded by remember(snapshot.id) { mutableStateOf(false) }
    val showHalo = PreferredMacAgentPolicy.showsSelectionHalo(
        isSelected = isSelected,
        isReady = snapshot.isReady,
    )
    Box(modifier = modifier) {
        Box(
            modifier = Modifier
                .size(tileSize)
                .drawBehind {
                    // Decorations are sized against a 34dp reference tile and never grow beyond it.
                    val scale = min(1f, size.minDimension / 34.dp.toPx())
                    val stroke = 1.dp.toPx() * scale
                    val sizePx = 28.dp.toPx() * scale
                    if (showHalo) {
                        // The stroke is centred on the radius, so at full scale the halo spans
                        // 31dp: a 15dp radius plus a 0.5dp half stroke on each side.
                        val radius = (31.dp.toPx() * scale - stroke) / 2f
                        drawCircle(color = Color(0xFF60758A).copy(alpha = 0.08f), radius = radius)
                        drawCircle(
                            color = Color(0xFF60758A).copy(alpha = 0.4f),
                            radius = radius,
                            style = Stroke(width = stroke),
                        )
                    }
                    if (showDetailMenu && PreferredMacAgentPolicy.showsUsageRing(snapshot)) {
                        // Returning here ends the whole draw block, so a missing percentage draws
                        // no ring while the halo already drawn stays.
                        val usedPercent = snapshot.usedPercent ?: return@drawBehind
                        val fillPercent = PreferredMacAgentPolicy.ringFillPercent(usedPercent)
                        // For example, a fill of 50 percent sweeps 180 degrees.
                        val sweepAngle = (fillPercent / 100f) * 360f
                        val tone = PreferredMacAgentPolicy.ringTone(usedPercent)
                        val baseColor = when (tone) {
                            PreferredMacAgentUsageTone.HEALTHY -> Color(0xFF2EC76B)
                            PreferredMacAgentUsageTone.WARNING -> Color(0xFFEB9E2E)
                            PreferredMacAgentUsageTone.CRITICAL -> Color(0xFFDB3838)
                        }
                        // A muted ring keeps its tone's hue and only lowers its alpha.
                        val color = if (PreferredMacAgentPolicy.usageRingMuted(snapshot)) {
                            baseColor.copy(alpha = 0.38f)
                        } else {
                            baseColor
                        }
                        // At the 34dp reference scale, sizePx is 28dp, so the ring is about 24.2dp
                        // across with a stroke of about 2.2dp.
                        val ringSize = sizePx * 38f / 44f
                        val offset = (size.width - ringSize) / 2f
                        // A zero or negative fill draws nothing, so an unused quota shows no ring
                        // at all.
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
                            menuExpanded = true
                        }
                    },
                    onClick = { onSelect(snapshot.id) },
                )
                .semantics { selected = isSelected },
            contentAlignment = Alignment.Center,
        ) {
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
            // The caller's text wins whenever it is not blank. Otherwise the remaining share is
            // shown, for example 27% remaining when 73 is used, or an unavailable notice when
            // there is no percentage.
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
 * Any id not listed here falls back to the Claude mark.
 */
private fun logoRes(agentId: PreferredMacAgentId): Int = when (agentId) {
    PreferredMacAgentId.CC -> R.drawable.agent_claude_mark
    PreferredMacAgentId.CODEX -> R.drawable.agent_codex_mark
    PreferredMacAgentId.CURSOR -> R.drawable.agent_cursor_mark
    PreferredMacAgentId.GROK -> R.drawable.agent_grok_mark
    PreferredMacAgentId.OPENCODE -> R.drawable.agent_opencode_mark
    else -> R.drawable.agent_claude_mark
}
