package com.belmevo.app.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import com.belmevo.app.ui.cursor.CursorConnectionLightPolicy
import com.belmevo.app.ui.cursor.CursorConnectionPhase
import com.belmevo.app.ui.cursor.CursorUsagePolicy
import com.belmevo.app.ui.dsh.DshViewModel
import com.belmevo.app.ui.grok.GrokComposerStatusPolicy
import com.belmevo.app.ui.kimi.AntigravityViewModel
import com.belmevo.app.ui.kimi.KimiViewModel
import com.belmevo.app.ui.kimi.OpenCodeViewModel
import com.belmevo.app.ui.pi.PiViewModel
import com.belmevo.app.ui.theme.QuanemexColors
import com.belmevo.app.util.L10n
import com.belmevo.app.websocket.ConnectionState
import com.belmevo.app.websocket.WsLogic

/**
 * Builds the connection sheet body. When a built-in harness (Pi, OpenCode, Antigravity, Kimi, DSH)
 * is active, it shows that harness's bridge chain. Otherwise it shows the WebSocket status for
 * currentMode and the external engines.
 */
@Composable
fun ConnectionModeContent(
    currentMode: String,
    connectionState: ConnectionState,
    hasSubscription: Boolean = false,
    pluginConnected: Boolean = false,
    isReadOnly: Boolean = false,
    activatedModes: Set<String> = emptySet(),
    availableModes: Set<String> = emptySet(),
    showTitle: Boolean = true,
    ccBridgeOnline: Boolean = false,
    ccBridgeConfirmedOffline: Boolean = false,
    ccActive: Boolean = false,
    onSelectClaudeCode: () -> Unit = {},
    codexBridgeOnline: Boolean = false,
    codexAvailable: Boolean = codexBridgeOnline,
    codexBridgeConfirmedOffline: Boolean = false,
    codexDesktopAlive: Boolean? = null,
    codexActive: Boolean = false,
    onSelectCodex: () -> Unit = {},
    cursorBridgeOnline: Boolean = false,
    cursorPhase: CursorConnectionPhase? = CursorConnectionPhase.CHECKING,
    cursorActive: Boolean = false,
    onSelectCursor: () -> Unit = {},
    grokBridgeOnline: Boolean = false,
    grokAvailable: Boolean = grokBridgeOnline,
    grokBridgeConfirmedOffline: Boolean = false,
    grokActive: Boolean = false,
    grokUsage: GrokComposerStatusPolicy.OfficialWindow? = null,
    onRefreshGrokUsage: () -> Unit = {},
    cursorUsage: CursorUsagePolicy.OfficialWindow? = null,
    onRefreshCursorUsage: () -> Unit = {},
    onSelectGrok: () -> Unit = {},
    computerActive: Boolean = false,
    computerOnline: Boolean = false,
    onSelectComputer: () -> Unit = {},
    onSelectCloudHarness: () -> Unit = {},
    onExternalSelection: () -> Unit = {},
    onSelectMode: (String) -> Unit,
    onReconnect: () -> Unit,
    onAddConnection: () -> Unit = {},
    graceBadges: Map<String, String> = emptyMap(),
    onUnbindMode: ((String) -> Unit)? = null,
    modifier: Modifier = Modifier,
    agentProbeReachedServer: Boolean = false,
    reconnectAttempt: Int = 0,
) {
    // 本地桥接的判定：在线为 true，确认离线为 false，否则未知
    fun ownAnswer(online: Boolean, confirmedOffline: Boolean): Boolean? =
        if (online) true else if (confirmedOffline) false else null

    // hiltViewModel returns the instance scoped to the current ViewModelStoreOwner, so
    // recomposition reuses the same stores instead of creating new ones.
    val dshModel: DshViewModel = hiltViewModel()
    val dshState by dshModel.store.state.collectAsState()
    val piModel: PiViewModel = hiltViewModel()
    val piState by piModel.store.state.collectAsState()
    val kimiModel: KimiViewModel = hiltViewModel()
    val kimiState by kimiModel.store.state.collectAsState()
    val opencodeModel: OpenCodeViewModel = hiltViewModel()
    val opencodeState by opencodeModel.store.state.collectAsState()
    val antigravityModel: AntigravityViewModel = hiltViewModel()
    val antigravityState by antigravityModel.store.state.collectAsState()
    // 跨 mode 在线光条的共享源
    val presenceModel: AgentPresenceViewModel = hiltViewModel()
    val presence by presenceModel.presence.collectAsState()

    // Each cloud answer is three-state: true, false or null (unknown). DSH passes only true or
    // null, so it never reports confirmed offline on its own.
    val claudeCloud = presence.cloudAnswer("claude", ownAnswer(ccBridgeOnline, ccBridgeConfirmedOffline))
    val codexCloud = presence.cloudAnswer("codex", ownAnswer(codexBridgeOnline, codexBridgeConfirmedOffline))
    val grokCloud = presence.cloudAnswer("grok", ownAnswer(grokBridgeOnline, grokBridgeConfirmedOffline))
    val dshCloud = presence.cloudAnswer("dsh", if (dshState.online) true else null)

    // Priority order decides the winner when several stores report active. For example, Pi and
    // Kimi both active gives "pi".
    val activeMode = when {
        piState.active -> "pi"
        opencodeState.active -> "opencode"
        antigravityState.active -> "antigravity"
        kimiState.active -> "kimi"
        dshState.active -> "dsh"
        else -> null
    }

    // With no active harness, this falls back to dshState.online. It is only read when activeMode
    // is non-null.
    val online = when (activeMode) {
        "pi" -> piState.online
        "opencode" -> opencodeState.online
        "antigravity" -> antigravityState.online
        "kimi" -> kimiState.online
        else -> dshState.online
    }

    // Null when no built-in harness is active. The local answer is true or unknown, never false,
    // so only presence can turn it false.
    val activeCloud = activeMode?.let { mode ->
        presence.cloudAnswer(mode, if (online) true else null)
    }

    // The else branch covers "dsh" as well as null. The label is only shown when activeMode is
    // non-null.
    val activeLabel = when (activeMode) {
        "pi" -> "Pi"
        "opencode" -> "OpenCode"
        "antigravity" -> "Antigravity"
        "kimi" -> "Kimi Code"
        else -> "DeepSeek Harness"
    }

    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        modifier = modifier,
    ) {
        if (showTitle) {
            ConnectionModeTitleRow()
            Spacer(Modifier.height(10.dp))
        }

        // 模式列表（仅显示已激活或宽限期内的模式）
        val visibleModes = allModes.filter { mode ->
            isConnectionModeVisible(mode.id, activatedModes, graceBadges.keys)
        }

        // CC/Codex/Cursor/Grok 激活时不高亮任何内置模式
        val activeKey = when {
            // Built-in stores take precedence over external engines. An active external engine
            // maps to the empty key, so currentMode is not highlighted.
            piState.active -> "pi"
            opencodeState.active -> "opencode"
            kimiState.active -> "kimi"
            dshState.active -> "dsh"
            ccActive || codexActive || cursorActive || grokActive -> ""
            else -> currentMode
        }
        // Cloud answers collapse to Boolean here: both unknown and confirmed offline become false.
        ModeList(
            visibleModes,
            activeKey,
            availableModes,
            claudeCloud == true,
            ccActive,
            onSelectClaudeCode,
            codexCloud == true,
            codexAvailable,
            codexActive,
            onSelectCodex,
            cursorPhase,
            cursorActive,
            onSelectCursor,
            grokCloud == true,
            grokAvailable,
            grokActive,
            onSelectGrok,
            computerActive,
            computerOnline,
            onSelectComputer,
            onSelectCloudHarness,
            onSelectMode,
            onAddConnection,
            graceBadges,
            onUnbindMode,
        ) {
            // Activation goes through the store first, then onExternalSelection runs. Any mode not
            // listed falls to DSH.
            CloudHarnessRows(
                dshState = dshState,
                dshCloud = dshCloud,
                piState = piState,
                kimiState = kimiState,
                opencodeState = opencodeState,
                antigravityState = antigravityState,
                presence = presence,
                onSelect = { mode ->
                    when (mode) {
                        "pi" -> piModel.store.activate()
                        "opencode" -> opencodeModel.store.activate()
                        "antigravity" -> antigravityModel.store.activate()
                        "kimi" -> kimiModel.store.activate()
                        else -> dshModel.store.activate()
                    }
                    onExternalSelection()
                },
            )
        }
        Spacer(Modifier.height(10.dp))

        // 连接状态区
        if (activeMode != null) {
            Column(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    L10n.connectionStatus.uppercase(),
                    color = QuanemexColors.textTertiary,
                    fontSize = 11.sp,
                    fontFamily = FontFamily.Monospace,
                    modifier = Modifier.padding(bottom = 8.dp),
                )
                // Hop 2 shows offline only when presence confirms false. Null leaves it neither
                // online nor offline. The spinner appears only while the socket is connecting,
                // authenticating or reconnecting, subject to WsLogic and reconnectAttempt.
                AgentBridgeChain(
                    hop1 = connectionState == ConnectionState.CONNECTED,
                    hop1Connecting = WsLogic.paintsConnectingSpinner(
                        connectionState in setOf(
                            ConnectionState.CONNECTING, ConnectionState.AUTHENTICATING,
                            ConnectionState.RECONNECTING),
                        reconnectAttempt,
                    ),
                    hop2 = activeCloud == true,
                    hop2Label = if (L10n.isZh()) "服务器 → $activeLabel（电脑）" else "Server → $activeLabel (Computer)",
                    hop2Offline = activeCloud == false,
                    hop3 = online,
                )
                // 断开当前激活的 harness
                TextButton(
                    onClick = {
                        when (activeMode) {
                            "pi" -> piModel.store.disconnect()
                            "opencode" -> opencodeModel.store.disconnect()
                            "antigravity" -> antigravityModel.store.disconnect()
                            "kimi" -> kimiModel.store.disconnect()
                            else -> dshModel.store.disconnect()
                        }
                    },
                ) {
                    Text("")
                }
            }
        } else {
            // Each three-state answer is split into two flags. Both false means unknown.
            ConnectionStatusSection(
                currentMode = currentMode,
                connectionState = connectionState,
                reconnectAttempt = reconnectAttempt,
                pluginConnected = pluginConnected,
                isReadOnly = isReadOnly,
                onReconnect = onReconnect,
                ccActive = ccActive,
                ccCloud = claudeCloud == true,
                ccCloudOffline = claudeCloud == false,
                codexActive = codexActive,
                codexCloud = codexCloud == true,
                codexCloudOffline = codexCloud == false,
                cursorActive = cursorActive,
                cursorBridgeOnline = cursorBridgeOnline,
                cursorPhase = cursorPhase,
                grokActive = grokActive,
                grokCloud = grokCloud == true,
                grokCloudOffline = grokCloud == false,
                agentProbeReachedServer = agentProbeReachedServer,
            )
        }

        // Kimi 为当前 harness 时，随在线状态刷新套餐用量
        if (activeMode == "kimi") {
            // Keyed on online, so usage refetches each time Kimi goes online or offline. Usage is
            // marked fresh only while the store says fresh and Kimi is online.
            LaunchedEffect(kimiState.online) { kimiModel.store.refreshPlanUsage() }
            kimiState.planUsage?.let {
                KimiUsageSection(it, kimiState.planUsageFresh && kimiState.online)
            }
        }

        // Claude Code wins when both it and Codex are active. Usage appears only while that
        // engine's bridge is online.
        if (ccActive && ccBridgeOnline) {
            EngineUsageSection("cc")
        } else if (!ccActive && codexActive && codexBridgeOnline) {
            EngineUsageSection("codex")
        }

        if (grokActive) {
            // Runs once each time this branch enters composition. The refresh fires even when the
            // bridge is offline, but the section is hidden then.
            LaunchedEffect(Unit) { onRefreshGrokUsage() }
            if (grokBridgeOnline) {
                GrokUsageSection(grokUsage)
            }
        }

        if (cursorActive) {
            LaunchedEffect(Unit) { onRefreshCursorUsage() }
            // Gating uses the phase policy, not cursorBridgeOnline, so usage follows the same rule
            // as the hop-2 light.
            if (CursorConnectionLightPolicy.hop2Online(cursorPhase)) {
                CursorUsageSection(cursorUsage)
            }
        }
    }
}
