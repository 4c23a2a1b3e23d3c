/*
 * Renders the header pill that shows the current connection mode, and decides whether a connection
 * mode is listed at all. ConnectionModePill reads live agent presence from a Hilt view model and
 * copies that engine's cloud answer into the pill state. It then picks a logo or monogram badge
 * and a title from the agent mode, falling back to the confirmed mode and then the selected mode.
 * statusColor turns that state into the dot colour: a chain-light model for cursor and bridge
 * agents, and the WebSocket state for everything else.
 */
package com.belmevo.app.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import com.belmevo.app.R
import com.belmevo.app.ui.cursor.CursorConnectionLightPolicy
import com.belmevo.app.ui.cursor.CursorConnectionPhase
import com.belmevo.app.ui.icons.LucideIcons
import com.belmevo.app.ui.theme.QuanemexColors
import com.belmevo.app.util.L10n
import com.belmevo.app.websocket.ConnectionState
import com.belmevo.app.websocket.WsLogic

/**
 * Cloud is always visible; the local modes only once activated or while an unbind is pending.
 */
fun isConnectionModeVisible(
    modeId: String,
    activatedModes: Set<String>,
    pendingUnbindRowIds: Set<String> = emptySet(),
): Boolean =
    when (modeId) {
        "myhermes" ->
            activatedModes.contains("hermes") || pendingUnbindRowIds.contains(modeId)
        "myopenclaw" ->
            activatedModes.contains("relay") || pendingUnbindRowIds.contains(modeId)
        "cloud" -> true
        else -> false
    }

/**
 * Accepts both the selector ids and the internal mode ids ("hermes" and "myhermes" both give "My
 * Hermes"); any other id is shown as it stands.
 */
private fun modeDisplayName(mode: String): String = when (mode) {
    "hermes", "myhermes" -> "My Hermes"
    "myopenclaw", "relay" -> "My OpenClaw"
    "cloud", "fastclaw" -> L10n.modeNextAgent
    else -> mode
}

/**
 * Reads selectedMode, while hasCompletedPairing reads confirmedMode; statusColor combines the two
 * to find a local mode that was chosen but not yet confirmed.
 */
private fun isLocalMode(state: ConnectionPillState): Boolean =
    state.selectedMode == "myopenclaw" || state.selectedMode == "myhermes"

private fun hasCompletedPairing(state: ConnectionPillState): Boolean =
    state.confirmedMode == "myopenclaw" || state.confirmedMode == "myhermes"

/** Header status dot from the chain model (每跳点亮架构). */
private fun headerColor(light: AgentBridgeChainPolicy.HeaderLight): Color = when (light) {
    AgentBridgeChainPolicy.HeaderLight.GREEN -> QuanemexColors.success
    AgentBridgeChainPolicy.HeaderLight.AMBER -> QuanemexColors.warning
    AgentBridgeChainPolicy.HeaderLight.RED -> QuanemexColors.error
}

/**
 * Branches are tried in order: cursor, the claudecode special case, bridge agents, unpaired local
 * modes, and finally the plain connection state. The first branch that returns wins.
 */
private fun statusColor(state: ConnectionPillState): Color {
    // Cursor uses the chain-light model (see CursorConnectionLightPolicy).
    val cursorPhase = state.agentPhase
    // A cursor agent with a null phase skips this block. Because "cursor" is not in the bridge
    // list below, it ends up on the local or wire-state rules.
    if (state.agentMode == "cursor" && cursorPhase != null) {
        // serverReached is checked first, so a phase that has reached the server counts as UP even
        // if it also reports progress.
        val hop1 = when {
            cursorPhase.serverReached -> AgentBridgeChainPolicy.Hop1.UP
            cursorPhase == CursorConnectionPhase.CHECKING ||
                cursorPhase.isProgress -> AgentBridgeChainPolicy.Hop1.CONNECTING
            else -> AgentBridgeChainPolicy.Hop1.DOWN
        }
        // CHECKING is counted as online for Hop2, so a phase that is still checking is not painted
        // with an offline second hop.
        val hop2 = if (CursorConnectionLightPolicy.hop2Online(cursorPhase) ||
            cursorPhase == CursorConnectionPhase.CHECKING
        ) {
            AgentBridgeChainPolicy.Hop2.ONLINE
        } else {
            AgentBridgeChainPolicy.Hop2.OFFLINE
        }
        return headerColor(AgentBridgeChainPolicy.headerLight(hop1, hop2))
    }
    // Claude Code connected with no cloud answer yet: paint Hop1 only (neutral).
    if (state.agentMode == "claudecode") {
        // This applies only while the socket is CONNECTED and no cloud answer has arrived. In any
        // other claudecode case the code falls through to the bridge block below, because
        // claudecode is also in that list.
        if (state.agentCloudServing == null &&
            state.connectionState == ConnectionState.CONNECTED) {
            return QuanemexColors.textTertiary // chain light: Hop1 ✓, Hop2 ?
        }
    }
    // Bridge agents use the chain-light model: Hop1 from the WebSocket state and
    // probe verdict, Hop2 from the cloud-session answer.
    val c = state
    // "computer" has no cloud engine in ConnectionModePill, so its Hop2 comes from whatever
    // agentCloudServing the caller passed in.
    if (c.agentMode == "grokbuild" || c.agentMode == "codex" ||
        c.agentMode == "antigravity" ||
        c.agentMode == "claudecode" ||
        c.agentMode == "computer" ||
        c.agentMode == "kimi" ||
        c.agentMode == "opencode" ||
        c.agentMode == "dsh" ||
        c.agentMode == "pi") {
        // Hop1 takes three inputs: whether the socket is CONNECTED, the probe's verdict, and
        // whether a connecting, authenticating or reconnecting socket should still paint the
        // spinner for the current reconnectAttempt.
        val hop1 = AgentBridgeChainPolicy.hop1(
            c.connectionState == ConnectionState.CONNECTED,
            c.agentProbeReachedServer,
            WsLogic.paintsConnectingSpinner(
                c.connectionState == ConnectionState.CONNECTING ||
                    c.connectionState == ConnectionState.AUTHENTICATING ||
                    c.connectionState == ConnectionState.RECONNECTING,
                c.reconnectAttempt,
            ),
        )
        // For the engine-mapped agents, agentCloudServing has already been replaced with the
        // presence answer in ConnectionModePill.
        val hop2 = AgentBridgeChainPolicy.hop2FromCloudAnswer(c.agentCloudServing)
        return headerColor(AgentBridgeChainPolicy.headerLight(hop1, hop2))
    }
    // Local modes stay on the wire state; an unpaired local mode is amber.
    if (isLocalMode(state) && !hasCompletedPairing(state)) {
        // Example: selectedMode "myhermes" with confirmedMode "cloud" or null paints amber
        // whatever the socket state is.
        return QuanemexColors.warning
    }
    // When CONNECTED, read-only wins and gives amber. Otherwise a connected plugin gives green and
    // a missing plugin gives amber. While connecting, the helper's verdict for the current
    // reconnectAttempt chooses amber or red.
    return when (state.connectionState) {
        // While connecting, [WsLogic.paintsConnectingSpinner] decides between amber
        // "connecting" and red; a dropped connection paints red.
        ConnectionState.CONNECTED -> if (state.isReadOnly) QuanemexColors.warning else if (state.pluginConnected) QuanemexColors.success else QuanemexColors.warning
        ConnectionState.CONNECTING, ConnectionState.AUTHENTICATING, ConnectionState.RECONNECTING ->
            if (WsLogic.paintsConnectingSpinner(true, state.reconnectAttempt)) {
                QuanemexColors.warning
            } else {
                QuanemexColors.error
            }
        ConnectionState.DISCONNECTED -> QuanemexColors.error
    }
}

/**
 * Mode pill: logo or badge, title, status-colored dot and chevron on a 44dp surface.
 */
@Composable
fun ConnectionModePill(
    state: ConnectionPillState,
    hasUnread: Boolean = false,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The pill gets its own view model instead of taking presence as a parameter. collectAsState
    // recomposes the pill each time presence emits.
    val agentPresenceViewModel: AgentPresenceViewModel = hiltViewModel()
    val agentPresence by agentPresenceViewModel.presence.collectAsState()
    // Bind the live cloud-session answer for this agent's engine into the state
    // that drives the status dot.
    val cloudEngine = when (state.agentMode) {
        "grokbuild" -> "grok"
        "opencode" -> "opencode"
        "pi" -> "pi"
        "dsh" -> "dsh"
        "kimi" -> "kimi"
        "codex" -> "codex"
        "antigravity" -> "antigravity"
        "claudecode" -> "claude"
        else -> null
    }
    // Engine keys do not always match the agent ids ("grokbuild" maps to "grok", "claudecode" to
    // "claude"). Modes with no engine, such as cursor and computer, keep the state exactly as
    // passed.
    val upgraded = if (cloudEngine != null) {
        // The state's existing agentCloudServing is handed to cloudAnswer together with the engine
        // key. Everything below reads `upgraded`, so the title, the logo and the dot all see the
        // merged value.
        state.copy(agentCloudServing = agentPresence.cloudAnswer(cloudEngine, state.agentCloudServing))
    } else {
        state
    }
    Row(
        modifier = modifier,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // This wrapper Box exists so the unread dot can overlay the pill's top-right corner.
        Box(contentAlignment = Alignment.TopStart) {
            // Background and border come after clip, so they take the 10dp rounded shape. The
            // clickable is placed before height and padding, so the whole 44dp surface, padding
            // included, responds to a press.
            Row(
                modifier = Modifier
                    .shadow(8.dp, RoundedCornerShape(10.dp), ambientColor = Color.Black.copy(alpha = 0.07f), spotColor = Color.Black.copy(alpha = 0.07f))
                    .clip(RoundedCornerShape(10.dp))
                    .background(QuanemexColors.surfaceLight)
                    .border(0.5.dp, Color.Black.copy(alpha = 0.06f), RoundedCornerShape(10.dp))
                    .quanemexPressClickable(onClick = onClick)
                    .height(44.dp)
                    .padding(horizontal = 12.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Logo follows the agent mode, else the confirmed mode, falling back
                // to the selected mode.
                val selMode = upgraded.confirmedMode ?: upgraded.selectedMode
                // "computer" is not matched here, so it takes its logo from selMode. For example,
                // computer with confirmedMode "cloud" shows the home logo next to the title
                // "Quanemex · Computer".
                val logoRes = when (upgraded.agentMode) {
                    "grokbuild" -> R.drawable.logo_grok
                    "cursor" -> R.drawable.logo_cursor
                    "opencode" -> R.drawable.agent_opencode_mark
                    "pi" -> null
                    "kimi" -> null
                    "dsh" -> null
                    "codex" -> R.drawable.logo_openai
                    "antigravity" -> R.drawable.agent_antigravity_mark
                    "claudecode" -> R.drawable.logo_anthropic
                    else -> when (selMode) {
                        "myhermes" -> R.drawable.logo_hermes
                        "myopenclaw" -> R.drawable.logo_openclaw
                        "cloud", "fastclaw" -> R.drawable.home_quanemex_logo
                        else -> null
                    }
                }
                // A null logo (pi, kimi, dsh or an unknown mode) leaves out both the image and its
                // spacer, so no empty gap is drawn.
                if (logoRes != null) {
                    Image(
                        painter = painterResource(id = logoRes),
                        contentDescription = null,
                        modifier = Modifier
                            .size(24.dp)
                            .clip(RoundedCornerShape(6.dp)),
                        alpha = 1f,
                    )
                    Spacer(modifier = Modifier.width(6.dp))
                }
                // Monogram badge (K/DS/π) for agents without a logo asset, in the
                // same dark type as the title beside it.
                val modeBadge = when (upgraded.agentMode) {
                    "kimi" -> "K"
                    "dsh" -> "DS"
                    "pi" -> "π"
                    else -> null
                }
                // Only the three agents whose logo is null get a badge. The 24dp box matches the
                // logo size, so the title stays aligned with or without an image.
                if (modeBadge != null) {
                    Box(modifier = Modifier.size(24.dp), contentAlignment = Alignment.Center) {
                        Text(
                            modeBadge,
                            color = QuanemexColors.textPrimary,
                            fontSize = 18.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                    }
                    Spacer(modifier = Modifier.width(6.dp))
                }
                // This uses the same confirmed-then-selected fallback as the logo, but maps
                // through modeDisplayName, so unknown modes show their raw id.
                val displayTitle = when (upgraded.agentMode) {
                    "grokbuild" -> L10n.grokTitle
                    "cursor" -> "Cursor"
                    "computer" -> if (L10n.isZh()) "Quanemex · 电脑" else "Quanemex · Computer"
                    "opencode" -> "OpenCode"
                    "pi" -> "Pi"
                    "dsh" -> "DeepSeek Harness"
                    "kimi" -> "Kimi Code"
                    "codex" -> "Codex"
                    "antigravity" -> "Antigravity"
                    "claudecode" -> "Claude Code"
                    else -> modeDisplayName(upgraded.confirmedMode ?: upgraded.selectedMode)
                }
                // weight(1f, fill = false) lets a long title shrink and ellipsize without
                // stretching the pill, which keeps the dot and chevron visible.
                Text(
                    text = displayTitle,
                    modifier = Modifier.weight(1f, fill = false),
                    color = QuanemexColors.textPrimary,
                    fontSize = 13.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
                Spacer(modifier = Modifier.width(2.dp))
                // The dot colour is computed from `upgraded`, so a new presence answer recolours
                // it on the next recomposition.
                Box(Modifier.size(6.dp).clip(CircleShape).background(statusColor(upgraded)))
                Spacer(modifier = Modifier.width(6.dp))
                Icon(
                    LucideIcons.ChevronDown,
                    contentDescription = null,
                    modifier = Modifier.size(10.dp),
                    tint = QuanemexColors.textTertiary
                )
            }
            // The dot is aligned TopEnd in the TopStart Box and offset by 2dp outward, so it sits
            // slightly outside the pill's corner.
            if (hasUnread) {
                Box(
                    Modifier
                        .align(Alignment.TopEnd)
                        .offset(x = 2.dp, y = (-2).dp)
                        .size(7.dp)
                        .clip(CircleShape)
                        .background(Color.Red)
                )
            }
        }
    }
}
