package com.belmevo.app.ui.chat

import androidx.compose.foundation.Image
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.belmevo.app.util.L10n

@Composable
private fun AgentLogoTile(
    snapshot: PreferredMacAgentSnapshot,
    selected: Boolean,
    size: Dp,
    onToggle: (PreferredMacAgentId) -> Unit,
    modifier: Modifier = Modifier,
    tappable: Boolean = true,
    showUsage: Boolean = true,
    usageDescription: () -> String = { "" }
) {
    val usageMenuExpanded = remember { mutableStateOf(false) }

    Box {
        Box(
            modifier = modifier
                .size(size)
                .clip(CircleShape)
                .drawBehind {
                    // Stroke is a seventeenth of the tile's shorter side, clamped to 1–2 dp. A 34
                    // dp tile at density 2 is 68 px, giving 4 px, which is capped at 2 dp (4 px).
                    val strokeWidth = (this.size.minDimension / 17f).coerceAtMost(2.dp.toPx()).coerceAtLeast(1.dp.toPx())
                    // The stroke is centred on the oval's edge, so insetting by half its width
                    // keeps the whole ring inside the circular clip.
                    val so = strokeWidth / 2f
                    val outerSize = androidx.compose.ui.geometry.Size(this.size.width - so * 2f, this.size.height - so * 2f)
                    drawOval(
                        color = if (selected) Color.White else Color.Black,
                        topLeft = androidx.compose.ui.geometry.Offset(so, so),
                        size = outerSize,
                        style = Stroke(width = strokeWidth)
                    )
                    if (showUsage) {
                        // No usage arc is drawn when usedPercent is null. The arc starts at 12
                        // o'clock and sweeps the remaining share: used 25 gives 270°. Used 100 or
                        // more gives no sweep.
                        snapshot.usedPercent?.let { used ->
                            drawArc(
                                color = if (selected) Color.White else Color.Black,
                                startAngle = -90f,
                                sweepAngle = (100.0 - used).coerceAtLeast(0.0).toFloat() / 100f * 360f,
                                useCenter = false,
                                topLeft = androidx.compose.ui.geometry.Offset(so * 0.25f, so * 0.25f),
                                size = androidx.compose.ui.geometry.Size(this.size.width - so * 0.5f, this.size.height - so * 0.5f),
                                style = Stroke(width = strokeWidth)
                            )
                        }
                    }
                }
                .then(
                    if (tappable) {
                        Modifier.combinedClickable(
                            onClick = { onToggle(snapshot.id) },
                            onLongClick = {
                                if (showUsage) {
                                    usageMenuExpanded.value = true
                                }
                            }
                        )
                    } else {
                        // Non-tappable tiles get neither toggle nor long-press menu.
                        Modifier
                    }
                )
                .semantics {
                    stateDescription = if (selected) {
                        if (L10n.isZh) "已加入主列表" else "Added to main list"
                    } else {
                        if (L10n.isZh) "显示在主列表" else "Show in main list"
                    }
                }
                ,
            contentAlignment = Alignment.Center
        ) {
            Image(
                painterResource(logoRes(snapshot.id)),
                contentDescription = listOfNotNull(
                    snapshot.id.displayName,
                    snapshot.usedPercent?.let { PreferredMacAgentPolicy.remainingLabel(it, L10n.isZh) }
                ).joinToString(", "),
                modifier = Modifier
                    .size((if (snapshot.id == PreferredMacAgentId.CODEX) 18.dp else 16.dp) * (size.value / 34f).coerceAtMost(1f))
                    .clip(CircleShape),
                alpha = 1f
            )
        }

        DropdownMenu(
            expanded = usageMenuExpanded.value && showUsage,
            onDismissRequest = { usageMenuExpanded.value = false }
        ) {
            logoDropdownContent(snapshot, usageDescription)
        }
    }
}
