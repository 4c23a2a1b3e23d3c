package com.belmevo.app.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belmevo.app.util.L10n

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
    var open by remember { mutableStateOf(false) }
    // One interaction source feeds both the pressed state and the click, so the press effect above
    // replaces the ripple that indication = null turns off.
    val interaction = remember { MutableInteractionSource() }
    val pressed by interaction.collectIsPressedAsState()
    val reduceMotion = systemReduceMotion()
    // Only a Chosen phase gets the white fill and the darker glyph.
    val chosen = phase is AgentRailComputerPhase.Chosen
    // A blank or whitespace-only name falls back to the localized prompt, so the tile's content
    // description is never empty.
    val label = computerName?.trim()?.takeIf { it.isNotEmpty() }
        ?: if (L10n.isZh()) "选择电脑" else "Choose a computer"

    Box(contentAlignment = Alignment.TopStart) {
        Box(
            modifier =
                Modifier.size(size)
                    .graphicsLayer {
                        // Reduced motion fades instead of shrinking while pressed
                        if (pressed && reduceMotion) alpha = 0.65f
                        // Scaling and fading never combine: reduced motion keeps scale at 1 and
                        // only drops alpha to 0.65 while pressed.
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
            MonitorGlyph(
                if (chosen) Color.Black.copy(alpha = 0.8f) else Color.Black.copy(alpha = 0.35f),
                Modifier.size(size * 0.42f),
            )
        }
        if (additionalComputerIds.isNotEmpty()) {
            // The badge counts the additional computers plus the chosen one, so two extra ids show
            // "3"; it is hidden when there are no extras.
            Text(
                (additionalComputerIds.size + 1).toString(),
                modifier = Modifier.align(Alignment.TopEnd)
                    .background(Color.White, RoundedCornerShape(7.dp))
                    .padding(horizontal = 3.dp),
                fontSize = 10.sp,
            )
        }
        // The menu stays open until dismissed or until the menu content calls the close lambda
        // passed to it.
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            computerMonitorMenu(
                onAgentControl,
                onBindGuide,
                refreshFailed,
                onRetry,
                canChooseCloudTargets,
                computers,
                onChoose,
                phase,
                onChooseCloudComputer,
                onToggleAdditionalComputer,
                additionalComputerIds,
                { open = false },
                this,
            )
        }
    }
}
