/*
 * Renders the connection-status panel as a vertical chain of numbered stages joined by short
 * connector bars, plus a one-line summary badge. ConnectionChain picks one chain composable from
 * the active-agent flags or the mode string. Each chain turns its booleans into a color and status
 * text per stage, then hands them to ConnectionStage and ChainConnector. OverallStatusBadge
 * repeats that selection on its own, so both must be kept in step when a flag or mode is added.
 * Color carries the state (success, warning, error or textTertiary), and statusInk draws
 * warning-colored text in textSecondary.
 */
package com.belmevo.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belmevo.app.ui.cursor.CursorConnectionLightPolicy
import com.belmevo.app.ui.cursor.CursorConnectionPhase
import com.belmevo.app.ui.theme.QuanemexColors
import com.belmevo.app.util.L10n

// --- Cloud mode: phone → Belmevo server → Belmevo AI agent ---
@Composable
fun CloudChain(
    isConnected: Boolean, isConnecting: Boolean,
    pluginConnected: Boolean, isReadOnly: Boolean
) {
    // Stage 1 uses the shared mapping, where connected wins over connecting and anything else is
    // error.
    val serverColor = stageColor(isConnected, isConnecting)
    val serverStatus = stageStatusText(isConnected, isConnecting)
    // Order matters here. A disconnected server masks every other flag, and read-only is checked
    // before pluginConnected, so a read-only session shows paused even with the plugin up.
    val (agentColor, agentStatus) = when {
        !isConnected -> QuanemexColors.textTertiary to L10n.waiting
        isReadOnly -> QuanemexColors.textTertiary to L10n.paused
        pluginConnected -> QuanemexColors.success to L10n.statusReady
        else -> QuanemexColors.warning to L10n.connecting
    }
    // Stage 2 is dimmed whenever the server is down, and ConnectionStage then replaces agentColor
    // with textTertiary at half alpha.
    ConnectionStage(1, L10n.phoneToServer, serverColor, serverStatus)
    // The connector is tinted by the hop above it, so it turns green only once stage 1 is
    // connected.
    ChainConnector(previousOK = isConnected)
    ConnectionStage(2, L10n.belmevoAIAgent, agentColor,
        agentStatus, !isConnected)
}
// --- Plugin mode: phone → Belmevo server → belmevo plugin → OpenClaw Gateway (3 hops) ---
@Composable
fun PluginChain(isConnected: Boolean, isConnecting: Boolean, pluginConnected: Boolean) {
    val serverColor = stageColor(isConnected, isConnecting)
    val serverStatus = stageStatusText(isConnected, isConnecting)
    // Unlike cloud mode, a connected server with no plugin reads offline in warning rather than
    // connecting.
    val (pluginColor, pluginStatus) = when {
        !isConnected -> QuanemexColors.textTertiary to L10n.waiting
        pluginConnected -> QuanemexColors.success to L10n.statusReady
        else -> QuanemexColors.warning to L10n.statusOffline
    }
    // Gateway state depends only on pluginConnected. When that is false, the text separates a
    // reached server (unknown) from nothing reached yet (waiting); for example, isConnected=true
    // with pluginConnected=false gives textTertiary with unknown.
    val (gatewayColor, gatewayStatus) = if (pluginConnected) {
        QuanemexColors.success to L10n.statusReady
    } else {
        QuanemexColors.textTertiary to (if (isConnected) L10n.unknown else L10n.waiting)
    }
    ConnectionStage(1, L10n.phoneToServer, serverColor, serverStatus)
    ChainConnector(previousOK = isConnected)
    ConnectionStage(2, L10n.serverToPlugin, pluginColor,
        pluginStatus, !isConnected)
    // The second connector and the dimming of stage 3 key off pluginConnected rather than
    // isConnected, because hop 3 is reached only through the plugin.
    ChainConnector(previousOK = pluginConnected)
    ConnectionStage(3, L10n.pluginToGateway, gatewayColor,
        gatewayStatus, !pluginConnected)
}

/** Grok / Codex / Claude Code 共用的两段链：手机 → 服务器，服务器 → Mac 端桥接。 */
@Composable
fun AgentBridgeChain(
    serverConnected: Boolean, serverConnecting: Boolean,
    bridgeOnline: Boolean, stage2Label: String,
    bridgeConfirmedOffline: Boolean = false,
    probeReachedServer: Boolean = false
) {
    // 第二段按 server reached + bridge online/offline 分三态显示。
    val effectiveServerConnected = serverConnected || probeReachedServer
    // A successful probe counts as reaching the server for stage 1 and its connector, so stage 1
    // can show connected while serverConnected is still false.
    val serverColor = stageColor(effectiveServerConnected, serverConnecting)
    val serverStatus = stageStatusText(effectiveServerConnected, serverConnecting)
    // The first argument is true only while the server is still connecting and the bridge has no
    // known state; a known online or offline result always clears it. AgentBridgeChainPolicy picks
    // the Hop2 value from these four flags.
    val hop = AgentBridgeChainPolicy.hop2(
        serverConnecting && !bridgeOnline && !bridgeConfirmedOffline,
        bridgeOnline,
        bridgeConfirmedOffline,
        effectiveServerConnected
    )
    // OFFLINE and UNKNOWN share textTertiary and differ only in text, and only OFFLINE also dims
    // the stage.
    val (bridgeColor, bridgeStatus) = when (hop) {
        AgentBridgeChainPolicy.Hop2.ONLINE -> QuanemexColors.success to L10n.statusOnline
        AgentBridgeChainPolicy.Hop2.OFFLINE -> QuanemexColors.textTertiary to L10n.statusOffline
        AgentBridgeChainPolicy.Hop2.UNKNOWN -> QuanemexColors.textTertiary to L10n.statusUnavailable
    }
    ConnectionStage(1, L10n.phoneToServer, serverColor, serverStatus)
    ChainConnector(previousOK = effectiveServerConnected)
    // stage2Label comes from the caller, so this one composable serves every bridge-based agent.
    ConnectionStage(
        2,
        stage2Label,
        bridgeColor,
        bridgeStatus,
        hop == AgentBridgeChainPolicy.Hop2.OFFLINE
    )
}

/**
 * Two-stage chain driven entirely by a single CursorConnectionPhase value rather than separate
 * booleans.
 */
@Composable
fun CursorChain(phase: CursorConnectionPhase) {
    // Stage 1 turns green once phase.serverReached is true; otherwise only CHECKING counts as in
    // progress, and every other phase is red.
    val color = if (phase.serverReached) QuanemexColors.success else if (phase == CursorConnectionPhase.CHECKING) QuanemexColors.warning else QuanemexColors.error
    val label = if (phase.serverReached) L10n.connected else if (phase == CursorConnectionPhase.CHECKING) L10n.connecting else L10n.disconnected
    // Stage 2 has three tints: success when CursorConnectionLightPolicy.hop2Online allows it,
    // warning when the Mac side is reached but not online, and textTertiary otherwise.
    val macColor = if (CursorConnectionLightPolicy.hop2Online(phase)) QuanemexColors.success else if (phase.macReached) QuanemexColors.warning else QuanemexColors.textTertiary
    // Stage 1 is never dimmed in this chain, even for failed phases.
    ConnectionStage(1, L10n.phoneToServer, color, label, false)
    ChainConnector(previousOK = phase.serverReached)
    // The status is statusOnline when hop2Online is true and the phase's own localized title
    // otherwise. The stage stays dimmed until phase.macReached is true.
    ConnectionStage(2, if (L10n.isZh()) "服务器 → Cursor (Mac)" else "Server → Cursor (Mac)",
        macColor, if (CursorConnectionLightPolicy.hop2Online(phase)) L10n.statusOnline else phase.title(L10n.isZh()),
        !phase.macReached)
}
/** 按当前激活的 agent 或模式选择要显示的连接链。 */
@Composable
fun ConnectionChain(
    currentMode: String, isConnected: Boolean, isConnecting: Boolean,
    pluginConnected: Boolean, isReadOnly: Boolean,
    ccActive: Boolean = false, ccBridgeOnline: Boolean = false, ccBridgeConfirmedOffline: Boolean = false,
    codexActive: Boolean = false, codexBridgeOnline: Boolean = false, codexBridgeConfirmedOffline: Boolean = false,
    cursorActive: Boolean = false, cursorBridgeOnline: Boolean = false, cursorPhase: CursorConnectionPhase = CursorConnectionPhase.CHECKING,
    grokActive: Boolean = false, grokBridgeOnline: Boolean = false, grokBridgeConfirmedOffline: Boolean = false,
    agentProbeReachedServer: Boolean = false
) {
    // Agent flags outrank currentMode and are checked in the order cursor, grok, codex, cc, so
    // when several are true the first one wins.
    when {
        cursorActive -> CursorChain(cursorPhase)
        grokActive -> AgentBridgeChain(
            serverConnected = isConnected,
            serverConnecting = isConnecting,
            bridgeOnline = grokBridgeOnline,
            stage2Label = L10n.serverToGrokMac,
            bridgeConfirmedOffline = grokBridgeConfirmedOffline,
            probeReachedServer = agentProbeReachedServer
        )
        codexActive -> AgentBridgeChain(
            serverConnected = isConnected,
            serverConnecting = isConnecting,
            bridgeOnline = codexBridgeOnline,
            stage2Label = L10n.serverToCodexMac,
            bridgeConfirmedOffline = codexBridgeConfirmedOffline,
            probeReachedServer = agentProbeReachedServer
        )
        ccActive -> AgentBridgeChain(
            serverConnected = isConnected,
            serverConnecting = isConnecting,
            bridgeOnline = ccBridgeOnline,
            stage2Label = L10n.serverToClaudeCodeMac,
            bridgeConfirmedOffline = ccBridgeConfirmedOffline,
            probeReachedServer = agentProbeReachedServer
        )
        // Any mode string not matched by the two mode branches falls back to CloudChain, the same
        // as "cloud".
        currentMode == "cloud" -> CloudChain(isConnected, isConnecting, pluginConnected, isReadOnly)
        currentMode == "myopenclaw" || currentMode == "myhermes" -> PluginChain(isConnected, isConnecting, pluginConnected)
        else -> CloudChain(isConnected, isConnecting, pluginConnected, isReadOnly)
    }
}
/** 连接链中的一段：编号圆点、标签和状态。 */
@Composable
fun ConnectionStage(
    number: Int, label: String, color: Color, status: String,
    inactive: Boolean = false
) {
    // An inactive stage ignores the passed color and draws in textTertiary at half alpha, so
    // callers may pass any color for a dimmed stage.
    val c = if (inactive) QuanemexColors.textTertiary else color
    val alpha = if (inactive) 0.5f else 1.0f

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 2.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Numbered circle
        Box(
            modifier = Modifier.size(18.dp).clip(CircleShape).background(statusInk(c).copy(alpha = if (inactive) 0.15f else 0.12f)),
            contentAlignment = Alignment.Center
        ) {
            // The circle background uses 0.15 alpha when inactive and 0.12 otherwise, while the
            // digit uses the stage alpha of 0.5 or 1.0.
            Text("$number", color = statusInk(c).copy(alpha = alpha), fontSize = 10.sp, fontFamily = FontFamily.Monospace, fontWeight = FontWeight.Medium)
        }
        Spacer(Modifier.width(10.dp))
        // Label
        Text(
            label, modifier = Modifier.weight(1f),
            color = if (inactive) QuanemexColors.textTertiary else QuanemexColors.textSecondary,
            fontSize = 13.sp, fontFamily = FontFamily.Monospace
        )
        // Status dot + text
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            // The dot keeps the raw color while the status text goes through statusInk, so a
            // warning stage shows an amber dot beside textSecondary text.
            Box(modifier = Modifier.size(6.dp).clip(CircleShape).background(c.copy(alpha = alpha)))
            Spacer(Modifier.width(4.dp))
            Text(status, color = statusInk(c).copy(alpha = alpha), fontSize = 11.sp, fontFamily = FontFamily.Monospace)
        }
    }
}
/**
 * Short vertical bar drawn between two stages. The 9dp offset is half the 18dp number circle,
 * which lines the bar up under the circles.
 */
@Composable
fun ChainConnector(previousOK: Boolean) {
    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
        Spacer(Modifier.width(9.dp))
        // The bar is green at 0.35 alpha when the hop above is up, and textTertiary at 0.2 alpha
        // otherwise.
        Box(modifier = Modifier.width(2.dp).height(8.dp)
            .background(if (previousOK) QuanemexColors.success.copy(alpha = 0.35f) else QuanemexColors.textTertiary.copy(alpha = 0.2f)))
    }
}
/** 链式底部总状态行：全链连通为绿，有断点为红，只读 / 连接中等为橙。 */
@Composable
fun OverallStatusBadge(
    currentMode: String, isConnected: Boolean, isConnecting: Boolean,
    pluginConnected: Boolean, isReadOnly: Boolean,
    ccActive: Boolean = false, ccBridgeOnline: Boolean = false, ccBridgeConfirmedOffline: Boolean = false,
    codexActive: Boolean = false, codexBridgeOnline: Boolean = false, codexBridgeConfirmedOffline: Boolean = false,
    cursorActive: Boolean = false, cursorBridgeOnline: Boolean = false, cursorPhase: CursorConnectionPhase = CursorConnectionPhase.CHECKING,
    grokActive: Boolean = false, grokBridgeOnline: Boolean = false, grokBridgeConfirmedOffline: Boolean = false,
    agentProbeReachedServer: Boolean = false
) {
    // Branch order here is cc, then cursor, then grok or codex, then the plain connection flags.
    // Those last branches read isConnected, isReadOnly, pluginConnected and isConnecting the same
    // way for every mode.
    val (text, color) = when {
        // Claude Code counts agentProbeReachedServer as reaching the server. When the server is
        // reached but the bridge is neither online nor confirmed offline, the badge shows
        // statusUnavailable in amber.
        ccActive -> {
            when {
                !isConnected && !agentProbeReachedServer -> L10n.disconnected to QuanemexColors.error
                // Bridge online is checked before confirmed offline, so if both flags are true the
                // badge reads allConnected.
                ccBridgeOnline -> L10n.allConnected to QuanemexColors.success
                ccBridgeConfirmedOffline -> (if (L10n.isZh()) "桥接离线" else "Bridge offline") to QuanemexColors.error
                else -> L10n.statusUnavailable to QuanemexColors.warning
            }
        }
        // The cursor badge comes entirely from the phase, through phaseStatus.
        cursorActive -> phaseStatus(cursorPhase)
        // Unlike the cc branch, confirmed offline is checked first here and beats even an
        // unreached server. For example, isConnected=false, probe false and
        // bridgeConfirmedOffline=true give Bridge offline in red rather than disconnected.
        grokActive || codexActive -> {
            // grok's flags take precedence when grokActive and codexActive are both true.
            val bridgeOnline = if (grokActive) grokBridgeOnline else if (codexActive) codexBridgeOnline else ccBridgeOnline
            val bridgeConfirmedOffline = if (grokActive) grokBridgeConfirmedOffline else if (codexActive) codexBridgeConfirmedOffline else ccBridgeConfirmedOffline
            when {
                bridgeConfirmedOffline -> (if (L10n.isZh()) "桥接离线" else "Bridge offline") to QuanemexColors.error
                // bridgeOnline && (serverConnected || agentProbeReachedServer) => allConnected(success)；
                // 只有 server 与 probe 都没有 reached 才回退 disconnected；其余情况保持 statusUnavailable(warning)。
                bridgeOnline && (isConnected || agentProbeReachedServer) -> L10n.allConnected to QuanemexColors.success
                !isConnected && !agentProbeReachedServer -> L10n.disconnected to QuanemexColors.error
                else -> L10n.statusUnavailable to QuanemexColors.warning
            }
        }
        // Read-only outranks pluginConnected, and a connected server with no plugin is shown as
        // connecting in warning.
        isConnected && isReadOnly -> L10n.readOnlyMode to QuanemexColors.warning
        isConnected && pluginConnected -> L10n.allConnected to QuanemexColors.success
        isConnected -> L10n.connecting to QuanemexColors.warning
        // isConnecting only matters once isConnected is false.
        isConnecting -> L10n.connecting to QuanemexColors.warning
        else -> L10n.disconnected to QuanemexColors.error
    }
    Row(
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            modifier = Modifier
                .size(6.dp)
                .clip(CircleShape)
                .background(color)
        )
        Spacer(Modifier.width(4.dp))
        // The text passes through statusInk while the dot keeps the raw color, matching
        // ConnectionStage.
        Text(text, color = statusInk(color), fontSize = 11.sp, fontFamily = FontFamily.Monospace)
    }
}

/**
 * Maps a phase to badge text and color, always using the phase's localized title. securityReady is
 * checked first, so a phase that is both ready and in progress is green; a phase that is neither
 * is red.
 */
private fun phaseStatus(phase: CursorConnectionPhase): Pair<String, Color> = when {
    phase.securityReady -> phase.title(L10n.isZh()) to QuanemexColors.success
    phase.isProgress -> phase.title(L10n.isZh()) to QuanemexColors.warning
    else -> phase.title(L10n.isZh()) to QuanemexColors.error
}

/** 汇总 badge：警示橙用 textSecondary，成功/失败用原色。 */
private fun statusInk(color: Color): Color =
    if (color == QuanemexColors.warning) QuanemexColors.textSecondary else color

/**
 * Shared stage-1 color mapping in which ok wins over connecting. For example, ok=false with
 * connecting=true gives warning, and both false gives error.
 */
fun stageColor(ok: Boolean, connecting: Boolean): Color {
    return if (ok) QuanemexColors.success else if (connecting) QuanemexColors.warning else QuanemexColors.error
}
/**
 * Text counterpart of stageColor with the same precedence, so label and color agree when both get
 * the same arguments.
 */
@Composable
fun stageStatusText(ok: Boolean, connecting: Boolean): String {
    return if (ok) L10n.connected else if (connecting) L10n.connecting else L10n.disconnected
}
