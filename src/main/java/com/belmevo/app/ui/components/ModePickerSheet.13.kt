package com.belmevo.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belmevo.app.ui.cursor.CursorConnectionPhase
import com.belmevo.app.ui.theme.QuanemexColors
import com.belmevo.app.util.L10n
import com.belmevo.app.websocket.ConnectionState
import com.belmevo.app.websocket.WsLogic

// This file is an excerpt of ModePickerSheet.kt. It shows one private composable
// that draws the connection status block: a header label, the connection chain,
// a divider, and a footer row with the overall badge and a reconnect button.
@Composable
private fun ConnectionStatusSection(
    currentMode: String,
    connectionState: ConnectionState,
    /** Passed to [WsLogic.paintsConnectingSpinner]. */
    reconnectAttempt: Int = 0,
    pluginConnected: Boolean,
    isReadOnly: Boolean,
    onReconnect: () -> Unit,
    // ── Hop-2 inputs ──
    ccActive: Boolean = false,
    ccBridgeOnline: Boolean = false,
    ccBridgeConfirmedOffline: Boolean = false,
    codexActive: Boolean = false,
    codexBridgeOnline: Boolean = false,
    codexBridgeConfirmedOffline: Boolean = false,
    cursorActive: Boolean = false,
    cursorBridgeOnline: Boolean = false,
    cursorPhase: CursorConnectionPhase = CursorConnectionPhase.CHECKING,
    grokActive: Boolean = false,
    grokBridgeOnline: Boolean = false,
    grokBridgeConfirmedOffline: Boolean = false,
    agentProbeReachedServer: Boolean = false,
) {
    // Only CONNECTED counts as connected. Every other state, including the connecting ones, is
    // false here.
    val isConnected = connectionState == ConnectionState.CONNECTED
    // Connecting, authenticating or reconnecting, gated by [WsLogic.paintsConnectingSpinner].
    val paintsConnectingSpinner =
        WsLogic.paintsConnectingSpinner(
            connectionState == ConnectionState.CONNECTING ||
                connectionState == ConnectionState.AUTHENTICATING ||
                connectionState == ConnectionState.RECONNECTING,
            reconnectAttempt,
        )

    Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
        Text(
            text = L10n.connectionStatus.uppercase(),
            modifier = Modifier.padding(bottom = 8.dp),
            color = QuanemexColors.textTertiary,
            fontSize = 11.sp,
            fontFamily = FontFamily.Monospace,
            letterSpacing = 1.sp
        )
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(8.dp))
                .background(QuanemexColors.surface)
                .padding(12.dp)
        ) {
            // The chain and the badge get the same inputs, with isConnecting fed the gated flag,
            // so the two always describe the same state.
            ConnectionChain(
                currentMode = currentMode,
                isConnected = isConnected,
                isConnecting = paintsConnectingSpinner,
                pluginConnected = pluginConnected,
                isReadOnly = isReadOnly,
                ccActive = ccActive,
                ccBridgeOnline = ccBridgeOnline,
                ccBridgeConfirmedOffline = ccBridgeConfirmedOffline,
                codexActive = codexActive,
                codexBridgeOnline = codexBridgeOnline,
                codexBridgeConfirmedOffline = codexBridgeConfirmedOffline,
                cursorActive = cursorActive,
                cursorBridgeOnline = cursorBridgeOnline,
                cursorPhase = cursorPhase,
                grokActive = grokActive,
                grokBridgeOnline = grokBridgeOnline,
                grokBridgeConfirmedOffline = grokBridgeConfirmedOffline,
                agentProbeReachedServer = agentProbeReachedServer,
            )
            Spacer(Modifier.height(8.dp))
            // Hairline divider.
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(0.5.dp)
                    .background(QuanemexColors.textTertiary.copy(alpha = 0.15f))
            )
            Spacer(Modifier.height(8.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                OverallStatusBadge(
                    currentMode = currentMode,
                    isConnected = isConnected,
                    isConnecting = paintsConnectingSpinner,
                    pluginConnected = pluginConnected,
                    isReadOnly = isReadOnly,
                    ccActive = ccActive,
                    ccBridgeOnline = ccBridgeOnline,
                    ccBridgeConfirmedOffline = ccBridgeConfirmedOffline,
                    codexActive = codexActive,
                    codexBridgeOnline = codexBridgeOnline,
                    codexBridgeConfirmedOffline = codexBridgeConfirmedOffline,
                    cursorActive = cursorActive,
                    cursorBridgeOnline = cursorBridgeOnline,
                    cursorPhase = cursorPhase,
                    grokActive = grokActive,
                    grokBridgeOnline = grokBridgeOnline,
                    grokBridgeConfirmedOffline = grokBridgeConfirmedOffline,
                    agentProbeReachedServer = agentProbeReachedServer,
                )
                // This weighted spacer takes the free width and pushes the button to the end, even
                // though the row is Arrangement.Start.
                Spacer(Modifier.weight(1f))
                // This takes the gated spinner flag rather than the raw state, so the footer
                // action matches the spinner shown in the chain.
                val hop = AgentBridgeChainPolicy.hop1(
                    isConnected = isConnected,
                    probeReachedServer = agentProbeReachedServer,
                    isConnecting = paintsConnectingSpinner,
                )
                // The first matching branch wins. Every offline check comes before every online
                // check, so one active bridge that is confirmed offline outweighs another active
                // bridge that is online. Within each group the order is grok, codex, cc, then
                // cursor.
                val hop2 =
                    when {
                        // Confirmed offline always wins.
                        grokActive && grokBridgeConfirmedOffline -> AgentBridgeChainPolicy.Hop2.OFFLINE
                        codexActive && codexBridgeConfirmedOffline -> AgentBridgeChainPolicy.Hop2.OFFLINE
                        ccActive && ccBridgeConfirmedOffline -> AgentBridgeChainPolicy.Hop2.OFFLINE
                        // Cursor has no confirmed-offline flag, so an active Cursor bridge that is
                        // not online counts as offline here. cursorPhase plays no part in this
                        // choice.
                        cursorActive && !cursorBridgeOnline -> AgentBridgeChainPolicy.Hop2.OFFLINE
                        // Online when the active bridge reports online, or when grok, codex and cc are all inactive.
                        grokActive && grokBridgeOnline -> AgentBridgeChainPolicy.Hop2.ONLINE
                        codexActive && codexBridgeOnline -> AgentBridgeChainPolicy.Hop2.ONLINE
                        ccActive && ccBridgeOnline -> AgentBridgeChainPolicy.Hop2.ONLINE
                        cursorActive && cursorBridgeOnline -> AgentBridgeChainPolicy.Hop2.ONLINE
                        // An active cursor is always settled by the two cursor branches, so this
                        // branch only runs when all four bridges are inactive. UNKNOWN is left for
                        // an active grok, codex or cc bridge that is neither online nor confirmed
                        // offline.
                        !grokActive && !codexActive && !ccActive -> AgentBridgeChainPolicy.Hop2.ONLINE
                        else -> AgentBridgeChainPolicy.Hop2.UNKNOWN
                    }
                val action = AgentBridgeChainPolicy.footerAction(hop, hop2)
                // A click always calls onReconnect. Only the content changes with the footer
                // action.
                TextButton(
                    onClick = onReconnect,
                    content = {
                        footerActionContent(action = action, scope = this)
                    }
                )
            }
        }
    }
}
