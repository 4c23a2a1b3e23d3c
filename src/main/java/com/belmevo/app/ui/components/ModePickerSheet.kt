package com.belmevo.app.ui.components

import android.view.HapticFeedbackConstants
import android.view.View
import androidx.annotation.DrawableRes
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import com.belmevo.app.R
import com.belmevo.app.data.remote.QuanemexCloudAPI
import com.belmevo.app.ui.chat.QuanemexComputerSessionPolicy
import com.belmevo.app.ui.chat.QuanemexHarness
import com.belmevo.app.ui.cursor.CursorConnectionLightPolicy
import com.belmevo.app.ui.cursor.CursorConnectionPhase
import com.belmevo.app.ui.cursor.CursorUsagePolicy
import com.belmevo.app.ui.dsh.DshState
import com.belmevo.app.ui.dsh.DshViewModel
import com.belmevo.app.ui.grok.GrokComposerStatusPolicy
import com.belmevo.app.ui.icons.LucideIcons
import com.belmevo.app.ui.kimi.AntigravityReleasePolicy
import com.belmevo.app.ui.kimi.AntigravityViewModel
import com.belmevo.app.ui.kimi.KimiState
import com.belmevo.app.ui.kimi.KimiViewModel
import com.belmevo.app.ui.kimi.OpenCodeViewModel
import com.belmevo.app.ui.pi.PiState
import com.belmevo.app.ui.pi.PiViewModel
import com.belmevo.app.ui.settings.SettingsViewModel
import com.belmevo.app.ui.theme.QuanemexColors
import com.belmevo.app.ui.theme.QuanemexRadius
import com.belmevo.app.ui.theme.QuanemexType
import com.belmevo.app.util.Haptics
import com.belmevo.app.util.L10n
import com.belmevo.app.websocket.ConnectionState
import com.belmevo.app.websocket.WsLogic
import java.text.DateFormat
import java.util.Date
import kotlin.time.Duration.Companion.minutes
import kotlinx.coroutines.delay

/**
 * Being a getter, this builds a fresh list on every read, so titles and subtitles come from L10n
 * in the current language. The ids are the keys that ConnectionModeContent matches against
 * activatedModes, graceBadges and currentMode, and that ModeList matches for selection and
 * availability.
 */
private val allModes: List<ModeDefinition>
    @Composable
    get() = listOf(
        ModeDefinition("cloud", L10n.modeNextAgent, L10n.modeManagedAI, R.drawable.logo_belmevo),
        ModeDefinition("myopenclaw", L10n.modeMyOpenClaw, L10n.modeYourOwnAI, R.drawable.logo_openclaw),
        ModeDefinition("myhermes", L10n.modeMyHermes, L10n.modeAnyOpenAI, R.drawable.logo_hermes),
    )

/**
 * ModalBottomSheet and rememberModalBottomSheetState are experimental Material3 APIs, hence the
 * opt-in. Most parameters have defaults, so a caller that passes only currentMode,
 * connectionState, onSelectMode, onReconnect and onDismiss gets every bridge shown as offline or
 * unknown. codexAvailable and grokAvailable default to the matching bridge-online flag as it is at
 * the call site.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
fun ModePickerSheet(
    currentMode: String,
    connectionState: ConnectionState,
    hasSubscription: Boolean = false,
    pluginConnected: Boolean = false,
    isReadOnly: Boolean = false,
    activatedModes: Set<String> = emptySet(),
    availableModes: Set<String> = emptySet(),
    // Claude Code bridge snapshot.
    ccBridgeOnline: Boolean = false,
    ccBridgeConfirmedOffline: Boolean = false,
    ccActive: Boolean = false,
    // Called when the Claude Code row is tapped.
    onSelectClaudeCode: () -> Unit = {},
    // Codex bridge availability; `codexAvailable` defaults to `codexBridgeOnline`.
    codexBridgeOnline: Boolean = false,
    codexAvailable: Boolean = codexBridgeOnline,
    codexBridgeConfirmedOffline: Boolean = false,
    // Desktop-alive signal from the bridge; `null` means unknown.
    codexDesktopAlive: Boolean? = null,
    codexActive: Boolean = false,
    // Called when the Codex row is tapped.
    onSelectCodex: () -> Unit = {},
    // Cursor bridge / CLI status.
    cursorBridgeOnline: Boolean = false,
    cursorPhase: CursorConnectionPhase = CursorConnectionPhase.CHECKING,
    cursorActive: Boolean = false,
    onSelectCursor: () -> Unit = {},
    // Grok bridge availability; `grokAvailable` defaults to `grokBridgeOnline`.
    grokBridgeOnline: Boolean = false,
    grokAvailable: Boolean = grokBridgeOnline,
    grokBridgeConfirmedOffline: Boolean = false,
    grokActive: Boolean = false,
    // Bridge-reported Grok official usage window.
    grokUsage: GrokComposerStatusPolicy.OfficialWindow? = null,
    onRefreshGrokUsage: () -> Unit = {},
    // Bridge-reported Cursor official usage window.
    cursorUsage: CursorUsagePolicy.OfficialWindow? = null,
    onRefreshCursorUsage: () -> Unit = {},
    // Called when the Grok row is tapped.
    onSelectGrok: () -> Unit = {},
    // Cloud computer row.
    computerActive: Boolean = false,
    computerOnline: Boolean = false,
    onSelectComputer: () -> Unit = {},
    // Launches the native cloud Codex/Claude Code harness.
    onSelectCloudHarness: () -> Unit = {},
    onSelectMode: (String) -> Unit,
    onReconnect: () -> Unit,
    // Opens the connection portal so the user can add / manage gateways.
    onAddConnection: () -> Unit = {},
    graceBadges: Map<String, String> = emptyMap(),
    onUnbindMode: ((String) -> Unit)? = null,
    onDismiss: () -> Unit,
    // Whether the last agents probe reached the server.
    agentProbeReachedServer: Boolean = false,
    // Current WebSocket reconnect attempt.
    reconnectAttempt: Int = 0,
) {
    // Subscribe to the language flow so the picker re-composes on a language change.
    L10n.languageFlow.collectAsState()

    // Skip the partially expanded state so the sheet opens fully.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    // Solid sheet background in both themes.
    val quanemexBg = QuanemexColors.background

    // Swiping the sheet down or tapping the scrim calls onDismiss. The same callback is also wired
    // below as onExternalSelection, so both closing paths end in one place.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = quanemexBg,
    ) {
        // statusBarsPadding keeps the header clear of the status bar, since skipPartiallyExpanded
        // lets the sheet open to its full height.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .statusBarsPadding()
                .padding(bottom = 24.dp),
        ) {
            // Header with title + subtitle
            Box(
                modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp),
                contentAlignment = Alignment.Center,
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    // The sheet title reuses modeNextAgent, the same string as the first allModes
                    // entry, so renaming that entry also changes this heading.
                    Text(
                        L10n.modeNextAgent,
                        style = QuanemexType.h1,
                        fontWeight = FontWeight.Bold,
                        color = QuanemexColors.text,
                    )
                    // The subtitle comes from L10n as well, so the collectAsState call at the top
                    // re-runs this text when the language changes.
                    Text(
                        L10n.modeSelectRunner,
                        style = QuanemexType.small,
                        color = QuanemexColors.text2,
                    )
                }
                // Drag handle at the end of the header
                Box(
                    modifier = Modifier
                        .align(Alignment.CenterEnd)
                        .padding(end = 20.dp)
                        .width(32.dp)
                        .height(4.dp)
                        .clip(RoundedCornerShape(QuanemexRadius.full))
                        .background(QuanemexColors.text4),
                )
            }

            // ── Connection status and mode list ─────────────────────
            // The sheet draws its own header above, so the content's title row is left out. The
            // modifier order matters: padding comes after verticalScroll, so the 12dp bottom gap
            // sits inside the scrolled content and scrolls with it. Picking a harness row in the
            // content closes the sheet.
            ConnectionModeContent(
                currentMode = currentMode,
                connectionState = connectionState,
                hasSubscription = hasSubscription,
                pluginConnected = pluginConnected,
                isReadOnly = isReadOnly,
                activatedModes = activatedModes,
                availableModes = availableModes,
                showTitle = false,
                ccBridgeOnline = ccBridgeOnline,
                ccBridgeConfirmedOffline = ccBridgeConfirmedOffline,
                ccActive = ccActive,
                onSelectClaudeCode = onSelectClaudeCode,
                codexBridgeOnline = codexBridgeOnline,
                codexAvailable = codexAvailable,
                codexBridgeConfirmedOffline = codexBridgeConfirmedOffline,
                codexDesktopAlive = codexDesktopAlive,
                codexActive = codexActive,
                onSelectCodex = onSelectCodex,
                cursorBridgeOnline = cursorBridgeOnline,
                cursorPhase = cursorPhase,
                cursorActive = cursorActive,
                onSelectCursor = onSelectCursor,
                grokBridgeOnline = grokBridgeOnline,
                grokAvailable = grokAvailable,
                grokBridgeConfirmedOffline = grokBridgeConfirmedOffline,
                grokActive = grokActive,
                grokUsage = grokUsage,
                onRefreshGrokUsage = onRefreshGrokUsage,
                cursorUsage = cursorUsage,
                onRefreshCursorUsage = onRefreshCursorUsage,
                onSelectGrok = onSelectGrok,
                computerActive = computerActive,
                computerOnline = computerOnline,
                onSelectComputer = onSelectComputer,
                onSelectCloudHarness = onSelectCloudHarness,
                onExternalSelection = onDismiss,
                onSelectMode = onSelectMode,
                onReconnect = onReconnect,
                onAddConnection = onAddConnection,
                graceBadges = graceBadges,
                onUnbindMode = onUnbindMode,
                modifier = Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(bottom = 12.dp),
                agentProbeReachedServer = agentProbeReachedServer,
                reconnectAttempt = reconnectAttempt,
            )
        }
    }
}

/**
 * Reusable body of the picker. It can be embedded with its own title row (showTitle = true) or
 * inside ModePickerSheet, which supplies its own header. It reads several harness stores through
 * Hilt, so the entry and exit calls it makes change state that other composables sharing the same
 * ViewModelStoreOwner also see. onExternalSelection runs after a harness row enters its store; it
 * is not called for built-in mode taps, which go to onSelectMode.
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
    cursorPhase: CursorConnectionPhase = CursorConnectionPhase.CHECKING,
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

    // hiltViewModel() resolves against the current ViewModelStoreOwner, so these are the same
    // instances any other composable under that owner receives, not private copies.
    val dshModel: DshViewModel = hiltViewModel()
    // Each store's state is read through a delegated State. Any change in any of the five stores
    // recomposes this whole function, which also re-runs the priority choice below.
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
    // ModeList asks Hilt for the same AgentPresenceViewModel again. Under the same owner both
    // reads see one presence stream, so the rows and the status block cannot disagree on presence.
    val presence by presenceModel.presence.collectAsState()

    // Each bridged agent gets a three-valued answer. For example, ccBridgeOnline = false with
    // ccBridgeConfirmedOffline = true gives an own answer of false, which is handed to presence
    // under the key "claude". The result is later tested with == true for online and == false for
    // confirmed offline; null counts as neither.
    val claudeCloud = presence.cloudAnswer("claude", ownAnswer(ccBridgeOnline, ccBridgeConfirmedOffline))
    val codexCloud = presence.cloudAnswer("codex", ownAnswer(codexBridgeOnline, codexBridgeConfirmedOffline))
    val grokCloud = presence.cloudAnswer("grok", ownAnswer(grokBridgeOnline, grokBridgeConfirmedOffline))
    // The dsh store has no confirmed-offline input, so its own answer is only true or null and
    // never false. Any false must come from presence.
    val dshCloud = presence.cloudAnswer("dsh", if (dshState.online) true else null)

    // This is a fixed priority: pi, then opencode, antigravity, kimi and dsh. If two stores report
    // active at once, the earlier one wins. A null result means no local harness is active, and
    // the generic ConnectionStatusSection is shown instead.
    val activeMode = when {
        piState.active -> "pi"
        opencodeState.active -> "opencode"
        antigravityState.active -> "antigravity"
        kimiState.active -> "kimi"
        dshState.active -> "dsh"
        else -> null
    }

    // The online flag is read from the same store that won the priority above. The else branch
    // covers "dsh".
    val online = when (activeMode) {
        "pi" -> piState.online
        "opencode" -> opencodeState.online
        "antigravity" -> antigravityState.online
        "kimi" -> kimiState.online
        else -> dshState.online
    }

    // activeCloud stays null when no local harness is active. Otherwise presence merges the
    // store's online flag, passed as true or null, under the harness id.
    val activeCloud = activeMode?.let { mode ->
        presence.cloudAnswer(mode, if (online) true else null)
    }

    // This label appears only inside the stage-two text of AgentBridgeChain below, in both the
    // Chinese and English forms.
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
        // ModePickerSheet passes false here because it draws its own header above this content.
        if (showTitle) {
            // The title row brings in AgentComputerMenu, which gets its own SettingsViewModel from
            // Hilt.
            ConnectionModeTitleRow()
            // This gap is only added together with the title, so the embedded sheet form starts
            // directly with the mode list.
            Spacer(Modifier.height(10.dp))
        }

        // 模式列表（仅显示已激活或宽限期内的模式）
        val visibleModes = allModes.filter { mode ->
            isConnectionModeVisible(mode.id, activatedModes, graceBadges.keys)
        }

        // CC/Codex/Cursor/Grok 激活时不高亮任何内置模式
        val activeKey = when {
            // This follows the same priority as activeMode. For example, with piState.active the
            // key becomes "pi". That matches none of the three allModes ids, so the myopenclaw and
            // myhermes rows stay unhighlighted, while the cloud row's highlight is left to
            // QuanemexComputerSessionPolicy inside ModeList.
            piState.active -> "pi"
            opencodeState.active -> "opencode"
            antigravityState.active -> "antigravity"
            kimiState.active -> "kimi"
            dshState.active -> "dsh"
            // The empty string matches no mode id. In this case ModeList's backendMode also
            // ignores currentMode, because one of the four flags it checks first is true.
            ccActive || codexActive || cursorActive || grokActive -> ""
            else -> currentMode
        }
        // The arguments are positional, so their order must follow ModeList's parameter list
        // exactly. The presence-merged answers (claudeCloud == true and the others) fill the
        // bridge-online slots, while codexAvailable and grokAvailable pass through as given. The
        // trailing lambda fills managedAgentRows, which ModeList draws after the fourth bridged
        // row and before the add-connection row.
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
            // Each row enters its agent through the store first, then onExternalSelection runs.
            CloudHarnessRows(
                piModel, onExternalSelection, opencodeModel, antigravityModel, kimiModel, dshCloud, dshModel,
                piState, presence, opencodeState, antigravityState, kimiState, dshState,
            )
        }
        // This spacing sits between the list and whichever status block follows.
        Spacer(Modifier.height(10.dp))

        // 连接状态区
        if (activeMode != null) {
            // This harness-specific status block replaces ConnectionStatusSection only while a
            // local harness is active. It shows the phone-to-server hop and the server-to-computer
            // hop for that harness.
            Column(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // The header repeats the label and style of ConnectionStatusSection, so both
                // branches look the same at the top.
                Text(
                    L10n.connectionStatus.uppercase(),
                    color = QuanemexColors.textTertiary,
                    fontSize = 11.sp,
                    fontFamily = FontFamily.Monospace,
                    modifier = Modifier.padding(bottom = 8.dp),
                )
                // The server hop counts as connected only in CONNECTED. The three in-progress
                // states are passed to WsLogic together with reconnectAttempt, which decides
                // whether the spinner is drawn. The tri-state activeCloud splits into two flags:
                // true sets bridgeOnline, false sets bridgeConfirmedOffline, and null sets
                // neither.
                AgentBridgeChain(
                    serverConnected = connectionState == ConnectionState.CONNECTED,
                    serverConnecting = WsLogic.paintsConnectingSpinner(
                        connectionState in setOf(
                            ConnectionState.CONNECTING, ConnectionState.AUTHENTICATING,
                            ConnectionState.RECONNECTING),
                        reconnectAttempt,
                    ),
                    bridgeOnline = activeCloud == true,
                    stage2Label = if (L10n.isZh()) "服务器 → $activeLabel（电脑）" else "Server → $activeLabel (Computer)",
                    bridgeConfirmedOffline = activeCloud == false,
                )
                // 断开当前激活的 harness
                TextButton(
                    onClick = {
                        when (activeMode) {
                            "pi" -> piModel.store.exit()
                            "opencode" -> opencodeModel.store.exit()
                            "antigravity" -> antigravityModel.store.exit()
                            "kimi" -> kimiModel.store.exit()
                            else -> dshModel.store.exit()
                        }
                    },
                ) {
                    Text("")
                }
            }
        } else {
            // Here the claude, codex and grok flags come from the presence-merged answers. The
            // cursor flags pass the raw cursorBridgeOnline and cursorPhase, because no presence
            // answer is computed for cursor in this function.
            ConnectionStatusSection(
                currentMode = currentMode,
                connectionState = connectionState,
                reconnectAttempt = reconnectAttempt,
                pluginConnected = pluginConnected,
                isReadOnly = isReadOnly,
                onReconnect = onReconnect,
                ccActive = ccActive,
                ccBridgeOnline = claudeCloud == true,
                ccBridgeConfirmedOffline = claudeCloud == false,
                codexActive = codexActive,
                codexBridgeOnline = codexCloud == true,
                codexBridgeConfirmedOffline = codexCloud == false,
                cursorActive = cursorActive,
                cursorBridgeOnline = cursorBridgeOnline,
                cursorPhase = cursorPhase,
                grokActive = grokActive,
                grokBridgeOnline = grokCloud == true,
                grokBridgeConfirmedOffline = grokCloud == false,
                agentProbeReachedServer = agentProbeReachedServer,
            )
        }

        // Kimi 为当前 harness 时，随在线状态刷新套餐用量
        if (activeMode == "kimi") {
            // The effect is keyed on kimiState.online, so it refreshes when this block enters
            // composition and again each time online flips. Leaving the kimi harness removes the
            // block and cancels the effect.
            LaunchedEffect(kimiState.online) { kimiModel.store.refreshPlanUsage() }
            // When the store has no plan usage yet, no usage card is drawn.
            kimiState.planUsage?.let {
                // The card counts as fresh only when the data is marked fresh and the harness is
                // online. Otherwise the window rows are dimmed and their freshness lines are
                // rendered as stale.
                KimiUsageSection(it, kimiState.planUsageFresh && kimiState.online)
            }
        }

        // These checks use the raw bridge flags, not the presence-merged answers. The cc card
        // takes precedence: if ccActive is true but its bridge is offline, the codex card is still
        // skipped, because its branch requires !ccActive.
        if (ccActive && ccBridgeOnline) {
            // Each engine string gets its own keyed EngineUsageViewModel inside
            // EngineUsageSection.
            EngineUsageSection("cc")
        } else if (!ccActive && codexActive && codexBridgeOnline) {
            // This branch is only reached when cc is inactive and the codex bridge reports online.
            EngineUsageSection("codex")
        }

        // LaunchedEffect(Unit) runs once each time grokActive turns this block on. It asks for
        // fresh usage even while the bridge is offline, but the card itself appears only once the
        // bridge reports online.
        if (grokActive) {
            LaunchedEffect(Unit) { onRefreshGrokUsage() }
            if (grokBridgeOnline) {
                // GrokUsageSection accepts a null window and draws nothing when the policy returns
                // no card.
                GrokUsageSection(grokUsage)
            }
        }

        // This mirrors the grok block: the refresh runs once per activation of cursorActive.
        if (cursorActive) {
            LaunchedEffect(Unit) { onRefreshCursorUsage() }
            // The card is gated on the connection phase through CursorConnectionLightPolicy rather
            // than on cursorBridgeOnline, so it follows the same rule the policy uses for the
            // second hop.
            if (CursorConnectionLightPolicy.hop2Online(cursorPhase)) {
                CursorUsageSection(cursorUsage)
            }
        }
    }
}

// No-op click handlers used by the connection mode content.
internal fun connectionModeContentLambda22Lambda21() { }

internal fun connectionModeContentLambda24Lambda23() { }

internal fun connectionModeContentLambda26Lambda25() { }

internal fun connectionModeContentLambda28Lambda27() { }

internal fun connectionModeContentLambda30Lambda29() { }

internal fun connectionModeContentLambda32Lambda31() { }

internal fun connectionModeContentLambda34Lambda33() { }

internal fun connectionModeContentLambda36Lambda35() { }

internal fun connectionModeContentLambda38Lambda37() { }

internal fun connectionModeContentLambda40Lambda39() { }

// true when the own answer is set, false when only online, null when neither.
private fun connectionModeContentOwnAnswer(own: Boolean, online: Boolean): Boolean? =
    if (own) true else if (online) false else null

// Rows for the agents that run on the user's computer.
@Composable
internal fun CloudHarnessRows(
    piVm: PiViewModel, onClose: () -> Unit, ocVm: OpenCodeViewModel, agVm: AntigravityViewModel,
    kimiVm: KimiViewModel, dshAnswer: Boolean?, dshVm: DshViewModel, st: PiState, ap: AgentPresenceView, ost: KimiState,
    aag: KimiState, kst: KimiState, dst: DshState,
) {
    // The subtitle language is chosen at composition time from L10n.isZh().
    val piSubtitle = if (L10n.isZh()) "在电脑上运行 Pi" else "Work with Pi on your computer"
    val piActive = st.active
    // takeIf { it } turns false into null, so the row's own answer is only true or unknown and
    // presence decides the rest. The == true at the end treats both unknown and false as an unlit
    // dot.
    val piCloudOnline = ap.cloudAnswer("pi", st.online.takeIf { it }) == true
    // Remembering the click lambda, keyed on the view model and onClose, gives the row the same
    // lambda instance across recompositions until one of those keys changes.
    val onPiClick = remember(piVm, onClose) {
        { connectionModeContentLambda73Lambda65Lambda53(piVm, onClose) }
    }
    // Passing a null logo makes BrandModeRow draw the text mark instead of an image.
    BrandModeRow(null, "π", "Pi", piSubtitle, piActive, piCloudOnline, onPiClick)

    // This row has a drawable mark, so the text mark argument is null.
    val openCodeMark = com.belmevo.app.R.drawable.agent_opencode_mark
    val openCodeSubtitle = if (L10n.isZh()) "在电脑上运行 OpenCode" else "Work with OpenCode on your computer"
    val openCodeActive = ost.active
    // This follows the same true-or-unknown merge as the pi row, under the "opencode" key.
    val openCodeCloudOnline = ap.cloudAnswer("opencode", ost.online.takeIf { it }) == true
    val onOpenCodeClick = remember(ocVm, onClose) {
        { connectionModeContentLambda73Lambda65Lambda56(ocVm, onClose) }
    }
    BrandModeRow(openCodeMark, null, "OpenCode", openCodeSubtitle, openCodeActive, openCodeCloudOnline, onOpenCodeClick)

    val antigravitySubtitle = if (L10n.isZh()) "在电脑上运行 Antigravity" else "Work with Antigravity on your computer"
    // The answer for this row is computed even when the release policy below hides the row.
    val antigravityCloudOnline = ap.cloudAnswer("antigravity", aag.online.takeIf { it }) == true
    val onAntigravityClick = remember(agVm, onClose) {
        { connectionModeContentLambda73Lambda65Lambda59(agVm, onClose) }
    }
    // Drawn once Antigravity is released; until then its mode is held and the row would lead nowhere.
    if (AntigravityReleasePolicy.enabled) {
        BrandModeRow(com.belmevo.app.R.drawable.agent_antigravity_mark, null, "Antigravity", antigravitySubtitle, aag.active, antigravityCloudOnline, onAntigravityClick)
    }

    val kimiSubtitle = if (L10n.isZh()) "在电脑上运行 Kimi Code" else "Work with Kimi Code on your computer"
    val kimiActive = kst.active
    // This uses the same merge as the other rows, under the "kimi" key.
    val kimiCloudOnline = ap.cloudAnswer("kimi", kst.online.takeIf { it }) == true
    val onKimiClick = remember(kimiVm, onClose) {
        { connectionModeContentLambda73Lambda65Lambda62(kimiVm, onClose) }
    }
    BrandModeRow(null, "K", "Kimi Code", kimiSubtitle, kimiActive, kimiCloudOnline, onKimiClick)

    val dshSubtitle = if (L10n.isZh()) "连接电脑上的独立 DeepSeek Harness" else "Connect to DeepSeek Harness on your computer"
    val dshActive = dst.active
    // The caller has already merged dsh through presence as dshCloud, so only the == true collapse
    // is left here.
    val dshCloudOnline = dshAnswer == true
    val onDshClick = remember(dshVm, onClose) {
        { connectionModeContentLambda73Lambda65Lambda64(dshVm, onClose) }
    }
    // This is the last managed row. ModeList draws the full-width divider and the add-connection
    // row right after this block.
    BrandModeRow(null, "DS", "DeepSeek Harness", dshSubtitle, dshActive, dshCloudOnline, onDshClick)
}

/**
 * The store enters before onClose runs. Inside the sheet, onClose is the sheet's onDismiss, so the
 * harness is already active by the time the dismissal starts. The four functions below follow the
 * same order for their own stores.
 */
internal fun connectionModeContentLambda73Lambda65Lambda53(piVm: PiViewModel, onClose: () -> Unit) { piVm.store.enter(); onClose() }
internal fun connectionModeContentLambda73Lambda65Lambda56(ocVm: OpenCodeViewModel, onClose: () -> Unit) { ocVm.store.enter(); onClose() }
private fun connectionModeContentLambda73Lambda65Lambda59(agVm: AntigravityViewModel, onClose: () -> Unit) { agVm.store.enter(); onClose() }
internal fun connectionModeContentLambda73Lambda65Lambda62(kimiVm: KimiViewModel, onClose: () -> Unit) { kimiVm.store.enter(); onClose() }
internal fun connectionModeContentLambda73Lambda65Lambda64(dshVm: DshViewModel, onClose: () -> Unit) { dshVm.store.enter(); onClose() }

// Reconnects the agent with the given id; unknown or missing ids fall back to DeepSeek Harness.
internal fun connectionModeContentLambda73Lambda68Lambda67(
    it: String?,
    piVm: PiViewModel,
    ocVm: OpenCodeViewModel,
    agVm: AntigravityViewModel,
    kimiVm: KimiViewModel,
    dshVm: DshViewModel
) {
    // Matching uses exact lowercase ids, so any other spelling, such as "Kimi", falls through to
    // the dsh store.
    when (it) {
        "antigravity" -> agVm.store.reconnect()
        "kimi" -> kimiVm.store.reconnect()
        "opencode" -> ocVm.store.reconnect()
        "pi" -> piVm.store.reconnect()
        else -> dshVm.store.reconnect()
    }
}

/**
 * This title row is only used when ConnectionModeContent is shown with showTitle = true. The
 * SettingsViewModel defaults to the Hilt instance for the current owner and is handed to
 * AgentComputerMenu unchanged.
 */
@Composable
private fun ConnectionModeTitleRow(
    settingsViewModel: SettingsViewModel = hiltViewModel(),
) {
    // The row has a fixed 42dp height, so a taller menu would be clipped or overlap rather than
    // grow the row.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(42.dp)
            .padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // With no wrapping and a single line, the title keeps its natural width, and the weighted
        // box after it takes whatever space is left.
        Text(
            text = L10n.connectionMode,
            color = QuanemexColors.textPrimary,
            fontSize = 16.sp,
            fontWeight = FontWeight.Medium,
            softWrap = false,
            maxLines = 1,
        )
        Spacer(Modifier.width(8.dp))
        // weight(1f) gives the menu box all the remaining width, and CenterEnd pins the menu to
        // the right edge.
        Box(
            modifier = Modifier.weight(1f),
            contentAlignment = Alignment.CenterEnd,
        ) {
            AgentComputerMenu(
                settingsViewModel = settingsViewModel,
            )
        }
    }
}

// Kimi plan usage: one row per usage window with its detail, progress bar and freshness line.
@Composable
private fun KimiUsageSection(usage: EngineUsagePolicy.KimiPlanUsage, fresh: Boolean) {
    // The lifecycle is used both as the produceState key and to bound the clock loop.
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Collecting languageFlow makes this section recompose when the language changes, so zh and
    // the localized titles stay current.
    val s by L10n.languageFlow.collectAsState()
    val zh = L10n.isZh()
    // This clock is a State<Long> that starts at composition time. repeatOnLifecycle runs the loop
    // only while the screen is RESUMED: it cancels on pause and restarts on resume, setting the
    // value immediately so the time catches up at once. While resumed it ticks every 60000 ms.
    val nowState = produceState(System.currentTimeMillis(), lifecycle) {
        lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            while (true) {
                value = System.currentTimeMillis()
                delay(1.minutes.inWholeMilliseconds)
            }
        }
    }
    // This outer column holds the section label and the card below it.
    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp).padding(top = 16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(L10n.tokenUsage, color = QuanemexColors.textTertiary, fontSize = 11.sp, fontFamily = FontFamily.Monospace)
        Spacer(Modifier.height(8.dp))
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(8.dp))
                .background(QuanemexColors.surface)
                .padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Kimi Code", color = QuanemexColors.textSecondary, fontSize = 13.sp)
                Spacer(Modifier.weight(1f))
                // The plan name is optional; without one, the header shows only the title.
                usage.plan?.let { Text(it, color = QuanemexColors.textTertiary, fontSize = 11.sp, maxLines = 1) }
            }
            // The window rows fade to 0.55 alpha when the data is not fresh. The header above
            // stays fully opaque.
            Column(
                modifier = Modifier.alpha(if (fresh) 1f else 0.55f),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Each usage window gets a title and detail line, an optional bar and a freshness
                // line.
                usage.windows.forEach { window ->
                    val d = EngineUsagePolicy.percent(window, nowState.asLong())
                    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        Text(EngineUsagePolicy.title(window.id, false, zh),
                            color = QuanemexColors.textSecondary, fontSize = 12.sp)
                        Spacer(Modifier.weight(1f))
                        // The lambda routes reset times to the State-based formatResetStamp, which
                        // compares them against the ticking clock. With now at 0, a reset at
                        // 90000000 ms (25 h) exceeds 86400000 ms and shows date and time, while a
                        // reset at 3600000 ms shows only the time.
                        Text(
                            EngineUsagePolicy.detail(window, nowState.asLong(), false, zh) { l, z ->
                                formatResetStamp(nowState, l, z)
                            },
                            color = QuanemexColors.textSecondary, fontSize = 11.sp,
                        )
                    }
                    // The bar appears only when a percent exists.
                    d?.let {
                        LinearProgressIndicator(
                            progress = { percentToFraction(it) },
                            modifier = Modifier.fillMaxWidth(),
                            color = when {
                                // The colour thresholds are inclusive at the low end: 90.0 and
                                // above is red, 70.0 up to below 90.0 is orange, and anything
                                // lower is green. For example, 75.0 gives orange.
                                it >= 90.0 -> Color.Red
                                it >= 70.0 -> Color(0xFFFF9500)
                                else -> Color(0xFF34C759)
                            },
                        )
                    }
                    // Freshness text is rendered as stale exactly when the card is dimmed, because
                    // both use !fresh.
                    Text(
                        EngineUsagePolicy.freshness(window, !fresh, nowState.asLong(), zh, ::formatStamp),
                        color = QuanemexColors.textTertiary,
                        fontSize = 11.sp,
                    )
                }
            }
        }
    }
}

/**
 * This formats a medium date and short time in the device's default locale, creating a new
 * formatter on each call.
 */
private fun formatStamp(stamp: Long): String =
    DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(Date(stamp))

// Resets more than a day away also show the date; nearer ones only the time.
private fun formatResetStamp(nowMs: State<Long>, resetMs: Long, isZh: Boolean): String =
    if (resetMs - nowMs.value > 24 * 60 * 60 * 1000L) formatStamp(resetMs)
    else DateFormat.getTimeInstance(DateFormat.SHORT).format(Date(resetMs))

/**
 * Like percentToFloat further down, this only divides by 100 and does not clamp.
 */
private fun percentToFraction(percent: Double): Float = (percent / 100.0).toFloat()

/**
 * Unlike the kimi and engine sections, this reads System.currentTimeMillis() once per composition,
 * so its detail text changes only when something else recomposes it.
 */
@Composable
private fun CursorUsageSection(window: CursorUsagePolicy.OfficialWindow?) {
    // A null card from the policy ends the composable early, so nothing, not even the label, is
    // drawn.
    val card = CursorUsagePolicy.connectionCard(
        window,
        System.currentTimeMillis(),
        L10n.isZh,
    ) ?: return
    // The thresholds match the other cards: 90 or more uses Error, 70 or more uses Warning, and
    // anything else uses Success.
    val accent = when {
        card.usedPercent >= 90 -> QuanemexColors.Error
        card.usedPercent >= 70 -> QuanemexColors.Warning
        else -> QuanemexColors.Success
    }
    Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp).padding(top = 16.dp)) {
        Text(L10n.tokenUsage, color = QuanemexColors.TextTertiary, fontSize = 11.sp, fontFamily = FontFamily.Monospace)
        Spacer(Modifier.height(8.dp))
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(8.dp))
                .background(QuanemexColors.Surface)
                .padding(12.dp),
        ) {
            Text(L10n.cursorTitle, color = QuanemexColors.TextSecondary, fontSize = 13.sp)
            Spacer(Modifier.height(8.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(card.title, color = QuanemexColors.TextSecondary, fontSize = 12.sp)
                Spacer(Modifier.weight(1f))
                Text(card.detail, color = QuanemexColors.TextTertiary, fontSize = 11.sp)
            }
            Spacer(Modifier.height(6.dp))
            // The progress lambda is remembered per card and clamped to 0..1, so 130 gives 1f and
            // -5 gives 0f.
            val progress: () -> Float = remember(card) {
                { (card.usedPercent / 100.0).toFloat().coerceIn(0f, 1f) }
            }
            // Setting the track colour to Divider keeps the unfilled part consistent with the
            // hairlines elsewhere in the sheet.
            LinearProgressIndicator(
                progress = progress,
                modifier = Modifier.fillMaxWidth().height(4.dp),
                color = accent,
                trackColor = QuanemexColors.Divider,
            )
        }
    }
}

// Draws the Grok usage section: the connection card's token usage,
// title, detail and a progress bar. Nothing is shown when there is no card.
@Composable
private fun GrokUsageSection(window: GrokComposerStatusPolicy.OfficialWindow?) {
    // As in the cursor card, a null card means nothing is drawn, and the time is sampled only when
    // this recomposes.
    val card = GrokComposerStatusPolicy.connectionCard(window, System.currentTimeMillis(), L10n.isZh()) ?: return
    // The same 90 and 70 thresholds apply as in the cursor card.
    val usageColor = when {
        card.usedPercent >= 90 -> QuanemexColors.error
        card.usedPercent >= 70 -> QuanemexColors.warning
        else -> QuanemexColors.success
    }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp)
            .padding(top = 16.dp)
    ) {
        Text(
            text = L10n.tokenUsage,
            fontSize = 11.sp,
            color = QuanemexColors.textTertiary,
            fontFamily = FontFamily.Monospace,
        )
        Spacer(modifier = Modifier.height(8.dp))
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(8.dp))
                .background(QuanemexColors.surface)
                .padding(12.dp),
        ) {
            Text(L10n.grokTitle, fontSize = 13.sp, color = QuanemexColors.textSecondary)
            Spacer(modifier = Modifier.height(8.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(card.title, fontSize = 12.sp, color = QuanemexColors.textSecondary)
                Spacer(modifier = Modifier.weight(1f))
                Text(card.detail, fontSize = 11.sp, color = QuanemexColors.textTertiary)
            }
            Spacer(modifier = Modifier.height(6.dp))
            // This uses the same clamped percent-to-fraction conversion as the cursor card, but
            // without remember.
            LinearProgressIndicator(
                progress = { (card.usedPercent / 100.0).toFloat().coerceIn(0f, 1f) },
                modifier = Modifier.fillMaxWidth().height(4.dp),
                color = usageColor,
                trackColor = QuanemexColors.divider,
            )
        }
    }
}

// The ModeList composable of the mode picker sheet. It lays out the mode rows
// (the cloud row carries the Cloud / Computer harness chips), the brand rows for
// Claude Code, Codex, Grok and Cursor, the managed agent rows and the
// add-connection row.
@Composable
private fun ModeList(
    modes: List<ModeDefinition>,
    currentMode: String,
    availableModes: Set<String>,
    ccBridgeOnline: Boolean,
    ccActive: Boolean,
    onSelectClaudeCode: () -> Unit,
    codexBridgeOnline: Boolean,
    codexAvailable: Boolean,
    codexActive: Boolean,
    onSelectCodex: () -> Unit,
    cursorPhase: CursorConnectionPhase,
    cursorActive: Boolean,
    onSelectCursor: () -> Unit,
    grokBridgeOnline: Boolean = false,
    grokAvailable: Boolean = grokBridgeOnline,
    grokActive: Boolean = false,
    onSelectGrok: () -> Unit = {},
    computerActive: Boolean = false,
    computerOnline: Boolean = false,
    onSelectComputer: () -> Unit = {},
    onSelectCloudHarness: () -> Unit = {},
    onSelectMode: (String) -> Unit,
    onAddConnection: () -> Unit,
    graceBadges: Map<String, String> = emptyMap(),
    onUnbindMode: ((String) -> Unit)? = null,
    managedAgentRows: @Composable () -> Unit = {}
) {
    // presence is kept as a State rather than delegated with by, so modeListIsAvailable reads its
    // value at the moment each row asks.
    val agentPresenceVm: AgentPresenceViewModel = hiltViewModel()
    val presence = agentPresenceVm.presence.collectAsState()
    // The host View is captured so each click can play a CLOCK_TICK haptic before calling its
    // callback.
    val view = LocalView.current

    // Padding comes before clip and background, so the rounded surface is inset 16dp from each
    // side.
    Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp).clip(RoundedCornerShape(8.dp)).background(QuanemexColors.surface)) {
        // The active harness wins over the plain chat mode; an empty mode means cloud.
        val backendMode = when {
            // Among the bridged agents the priority is cc, then codex, grok, cursor and computer.
            // For example, codexActive and grokActive together give "codex". With none of them
            // active, an empty currentMode becomes "cloud".
            ccActive -> "claudecode"
            codexActive -> "codex"
            grokActive -> "grokbuild"
            cursorActive -> "cursor"
            computerActive -> "computer"
            else -> currentMode.ifEmpty { "cloud" }
        }
        // The policy maps backendMode to a harness child, which is compared below against Cloud
        // and Computer to mark the chip that is selected.
        val selectedHarness = QuanemexComputerSessionPolicy.selectedHarnessChild(backendMode)
        for (mode in modes) {
            // The cloud row's selection comes from the session policy. Every other row is selected
            // only on an exact id match with currentMode.
            val selected = if (mode.id == "cloud") {
                QuanemexComputerSessionPolicy.isQuanemexAIRowSelected(backendMode)
            } else {
                mode.id == currentMode
            }
            // The cloud row gets a wrapping column that carries the highlight and padding, with
            // the two harness chips under the row.
            if (mode.id == "cloud") {
                val cloudSelected = selected
                Column(modifier = Modifier
                    .fillMaxWidth()
                    .background(if (cloudSelected) QuanemexColors.accent.copy(alpha = 0.08f) else Color.Transparent)
                    .padding(horizontal = 12.dp, vertical = 10.dp)
                ) {
                    // The four trailing positional falses fill showAvailabilityDot, showCheckmark,
                    // paintBackground and contentPadding. This row therefore draws no dot, no
                    // check, no background and no padding of its own, because the enclosing column
                    // already provides the highlight and spacing.
                    ModeRow(
                        mode = mode, isActive = cloudSelected,
                        isAvailable = modeListIsAvailable(availableModes, ccBridgeOnline, ccActive, codexBridgeOnline, codexActive, grokBridgeOnline, grokActive, cursorPhase, cursorActive, presence, "cloud"),
                        onClick = {
                            view.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
                            onSelectMode(mode.id)
                        },
                        graceBadge = graceBadges[mode.id],
                        onLongPress = onUnbindMode?.let { { it(mode.id) } },
                        false, false, false, false
                    )
                    // This spacing separates the cloud row from its chip pair.
                    Spacer(modifier = Modifier.height(12.dp))
                    // Both chips use weight(1f), so they split the row width equally.
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top
                    ) {
                        // The cloud chip uses the same "cloud" availability check as the row above
                        // it.
                        HarnessChip(
                            title = L10n.computerHarnessCloud,
                            selected = selectedHarness == QuanemexHarness.Cloud,
                            available = modeListIsAvailable(availableModes, ccBridgeOnline, ccActive, codexBridgeOnline, codexActive, grokBridgeOnline, grokActive, cursorPhase, cursorActive, presence, "cloud"),
                            onClick = {
                                view.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
                                onSelectCloudHarness()
                            },
                            modifier = Modifier.weight(1f)
                        )
                        Spacer(modifier = Modifier.width(8.dp))
                        // The computer chip's dot follows computerOnline directly, without going
                        // through the availability policy.
                        HarnessChip(
                            title = L10n.computerHarnessChip,
                            selected = selectedHarness == QuanemexHarness.Computer,
                            available = computerOnline,
                            onClick = {
                                view.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
                                onSelectComputer()
                            },
                            modifier = Modifier.weight(1f)
                        )
                    }
                }
            } else {
                // Long press is enabled only when onUnbindMode is supplied; otherwise onLongPress
                // is null and long clicks do nothing.
                ModeRow(
                    mode = mode, isActive = selected,
                    isAvailable = modeListIsAvailable(availableModes, ccBridgeOnline, ccActive, codexBridgeOnline, codexActive, grokBridgeOnline, grokActive, cursorPhase, cursorActive, presence, mode.id),
                    onClick = {
                        view.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
                        onSelectMode(mode.id)
                    },
                    graceBadge = graceBadges[mode.id],
                    onLongPress = onUnbindMode?.let { { it(mode.id) } }
                )
            }
            // Padding sits before background, so each hairline starts 56dp in. One is drawn after
            // every mode row, including the last one before the bridged rows.
            Box(modifier = Modifier.fillMaxWidth().height(0.5.dp).padding(start = 56.dp).background(QuanemexColors.textTertiary.copy(alpha = 0.15f)))
        }
        // Claude Code
        BrandModeRow(logoRes = R.drawable.logo_anthropic, title = L10n.chatAddClaudeCode, subtitle = L10n.ccModeSubtitle, isActive = ccActive, isAvailable = modeListIsAvailable(availableModes, ccBridgeOnline, ccActive, codexBridgeOnline, codexActive, grokBridgeOnline, grokActive, cursorPhase, cursorActive, presence, "claudecode"), onClick = {
            view.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
            onSelectClaudeCode()
        }, graceBadge = graceBadges["cc"], onLongPress = onUnbindMode?.let { { it("cc") } })
        // The claude row above checks availability under "claudecode" but reads its grace badge
        // and unbinds under "cc". A caller that keys graceBadges by "claudecode" would therefore
        // show no badge.
        Box(modifier = Modifier.fillMaxWidth().height(0.5.dp).padding(start = 56.dp).background(QuanemexColors.textTertiary.copy(alpha = 0.15f)))
        // Codex
        BrandModeRow(logoRes = R.drawable.logo_openai, title = L10n.chatAddCodex, subtitle = L10n.codexSubtitle, isActive = codexActive, isAvailable = modeListIsAvailable(availableModes, ccBridgeOnline, ccActive, codexBridgeOnline, codexActive, grokBridgeOnline, grokActive, cursorPhase, cursorActive, presence, "codex"), onClick = {
            view.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
            onSelectCodex()
        }, graceBadge = graceBadges["codex"], onLongPress = onUnbindMode?.let { { it("codex") } })
        // The grok row that follows passes neither graceBadge nor onLongPress, so it never shows a
        // grace badge and cannot be unbound by long press.
        Box(modifier = Modifier.fillMaxWidth().height(0.5.dp).padding(start = 56.dp).background(QuanemexColors.textTertiary.copy(alpha = 0.15f)))
        // Grok
        BrandModeRow(logoRes = R.drawable.logo_grok, title = L10n.grokTitle, subtitle = L10n.grokSubtitle, isActive = grokActive, isAvailable = modeListIsAvailable(availableModes, ccBridgeOnline, ccActive, codexBridgeOnline, codexActive, grokBridgeOnline, grokActive, cursorPhase, cursorActive, presence, "grokbuild"), onClick = {
            view.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
            onSelectGrok()
        })
        // The cursor row that follows uses "cursor" for availability, grace badges and unbind
        // alike.
        Box(modifier = Modifier.fillMaxWidth().height(0.5.dp).padding(start = 56.dp).background(QuanemexColors.textTertiary.copy(alpha = 0.15f)))
        // Cursor
        BrandModeRow(logoRes = R.drawable.logo_cursor, title = L10n.cursorTitle, subtitle = L10n.cursorSubtitle, isActive = cursorActive, isAvailable = modeListIsAvailable(availableModes, ccBridgeOnline, ccActive, codexBridgeOnline, codexActive, grokBridgeOnline, grokActive, cursorPhase, cursorActive, presence, "cursor"), onClick = {
            view.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
            onSelectCursor()
        }, graceBadge = graceBadges["cursor"], onLongPress = onUnbindMode?.let { { it("cursor") } })
        // The managed rows come from CloudHarnessRows and have no dividers between them.
        managedAgentRows()
        // This divider has no start inset, so it spans the full width and sets the add-connection
        // row apart.
        Box(modifier = Modifier.fillMaxWidth().height(0.5.dp).background(QuanemexColors.textTertiary.copy(alpha = 0.15f)))
        // Add more row
        AddConnectionRow(onClick = onAddConnection)
    }
}

/** No-op action. */
private val modeListNoOp1: () -> Unit = {}

/** No-op action. */
private val modeListNoOp2: () -> Unit = {}

/** No-op action. */
private val modeListNoOp3: () -> Unit = {}

/**
 * Checks whether a mode can be picked, given the installed modes and each agent's availability
 * taken from the current presence snapshot.
 */
private fun modeListIsAvailable(
  installed: Set<String>,
  claudeLive: Boolean,
  claudeReady: Boolean,
  codexLive: Boolean,
  codexReady: Boolean,
  grokLive: Boolean,
  grokReady: Boolean,
  cursorPhase: CursorConnectionPhase,
  cursorReady: Boolean,
  presenceState: State<AgentPresenceView>,
  modeId: String,
): Boolean {
  // For each bridged agent, presence is asked with its live flag and its active flag; ModeList
  // passes, for example, ccBridgeOnline and ccActive for "claude". The cursor live flag is derived
  // from the phase. The four answers, the mode id and the installed set then go to
  // ModePickerAvailabilityPolicy, which gives the final verdict.
  return ModePickerAvailabilityPolicy.isAvailable(
    modeId,
    installed,
    presenceState.value.available("claude", claudeLive, claudeReady),
    presenceState.value.available("codex", codexLive, codexReady),
    presenceState.value.available("grok", grokLive, grokReady),
    presenceState.value.available(
      "cursor",
      CursorConnectionLightPolicy.pickerDotOnline(cursorPhase),
      cursorReady,
    ),
  )
}

/** Plays haptic feedback, then selects the mode. */
private fun modeListHapticSelectDefinition(
  view: View,
  onSelect: (String) -> Unit,
  mode: ModeDefinition,
) {
  // The haptic plays before the selection, the same order as ModeList's inline click handlers.
  Haptics.selection(view)
  onSelect(mode.id)
}

private fun modeListSelectDefinition(
  onSelect: (String) -> Unit,
  mode: ModeDefinition,
) {
  // This variant selects the mode without any haptic.
  onSelect(mode.id)
}

private fun modeListHapticInvoke1(
  view: View,
  onRefresh: () -> Unit,
) {
  // The haptic plays before the callback, so feedback does not wait on whatever work onRefresh
  // starts.
  Haptics.selection(view)
  onRefresh()
}

private fun modeListHapticInvoke2(
  view: View,
  onAddInstruction: () -> Unit,
) {
  // Same order here: haptic first, then the callback.
  Haptics.selection(view)
  onAddInstruction()
}

private fun modeListHapticSelectDefinition2(
  view: View,
  onSelect: (String) -> Unit,
  mode: ModeDefinition,
) {
  // This is the same haptic-then-select sequence as modeListHapticSelectDefinition.
  Haptics.selection(view)
  onSelect(mode.id)
}

private fun modeListSelectDefinition2(
  onSelect: (String) -> Unit,
  mode: ModeDefinition,
) {
  // This selects without a haptic.
  onSelect(mode.id)
}

private fun modeListHapticInvoke3(
  view: View,
  onConnect: () -> Unit,
) {
  Haptics.selection(view)
  // Haptic first, then the connect callback.
  onConnect()
}

private fun modeListSelectClaude(onSelect: (String) -> Unit) {
  // "cc" matches the id that ModeList uses for the claude grace badge and unbind.
  onSelect("cc")
}

private fun modeListHapticInvoke4(
  view: View,
  onConnect: () -> Unit,
) {
  Haptics.selection(view)
  // Same haptic-then-callback order.
  onConnect()
}

private fun modeListSelectCodex(onSelect: (String) -> Unit) {
  // "codex" matches the grace badge key used in ModeList.
  onSelect("codex")
}

private fun modeListHapticInvoke5(
  view: View,
  onConnect: () -> Unit,
) {
  Haptics.selection(view)
  // Same haptic-then-callback order.
  onConnect()
}

private fun modeListHapticInvoke6(
  view: View,
  onConnect: () -> Unit,
) {
  Haptics.selection(view)
  // Same haptic-then-callback order.
  onConnect()
}

private fun modeListSelectCursor(onSelect: (String) -> Unit) {
  // "cursor" matches the key ModeList uses for availability, grace badges and unbind.
  onSelect("cursor")
}

// Brand mode row of the mode picker: a logo or text mark, a title, a subtitle, an optional
// grace badge, an availability dot and a check when active. It scales down slightly while pressed.
@Composable
private fun BrandModeRow(
    logoRes: Int? = null,
    mark: String? = null,
    title: String,
    subtitle: String,
    isActive: Boolean,
    isAvailable: Boolean,
    onClick: () -> Unit,
    graceBadge: String? = null,
    onLongPress: (() -> Unit)? = null,
) {
    // One interaction source feeds both combinedClickable and the pressed state, so the scale
    // follows this row's own touches.
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed by interactionSource.collectIsPressedAsState()
    // A press shrinks the row to 97.5% over 90 ms, and release returns it to full size.
    val pressScale by animateFloatAsState(
        targetValue = if (isPressed) 0.975f else 1f,
        animationSpec = tween(90),
        label = "brand-mode-press",
    )
    // The background modifier sits outside graphicsLayer, so the active highlight stays full size
    // while the contents scale. Padding comes after the clickable, so the padded area is also
    // tappable.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(if (isActive) QuanemexColors.accent.copy(alpha = 0.08f) else Color.Transparent)
            .graphicsLayer {
                // pressScale is read inside the layer block, so animation frames update the layer
                // without recomposing the row.
                scaleX = pressScale
                scaleY = pressScale
            }
            .combinedClickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick,
                onLongClick = onLongPress,
            )
            .padding(horizontal = 12.dp, vertical = 9.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A logo resource takes precedence over the mark. If both are null, an empty text is drawn
        // in the 28dp slot.
        if (logoRes != null) {
            Image(
                painter = painterResource(logoRes),
                contentDescription = title,
                modifier = Modifier
                    .size(28.dp)
                    .clip(RoundedCornerShape(6.dp)),
            )
        } else {
            // Text mark when no logo resource is given.
            Box(
                modifier = Modifier.size(28.dp),
                contentAlignment = Alignment.Center,
            ) {
                // The mark text is sized to roughly fill the same 28dp box used for logos.
                Text(
                    text = mark ?: "",
                    color = QuanemexColors.textPrimary,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
        Spacer(Modifier.width(12.dp))
        Column(modifier = Modifier.weight(1f)) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    title,
                    color = QuanemexColors.textPrimary,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium,
                )
            }
            Spacer(Modifier.height(2.dp))
            Text(
                subtitle,
                color = QuanemexColors.textTertiary,
                fontSize = 11.sp,
                lineHeight = 14.sp,
            )
            // The grace badge text appears under the subtitle only when the caller provides one.
            if (graceBadge != null) {
                Text(
                    graceBadge,
                    color = QuanemexColors.textSecondary,
                    fontSize = 11.sp,
                    lineHeight = 14.sp,
                )
            }
        }
        // Brand rows always draw the availability dot: green when available, a faded grey
        // otherwise.
        Box(
            modifier = Modifier
                .size(7.dp)
                .clip(CircleShape)
                .background(
                    if (isAvailable) {
                        QuanemexColors.success
                    } else {
                        QuanemexColors.textTertiary.copy(alpha = 0.5f)
                    },
                ),
        )
        // The check appears only on the active row, after an 8dp gap.
        if (isActive) {
            Spacer(Modifier.width(8.dp))
            Icon(
                imageVector = LucideIcons.check,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = QuanemexColors.accent,
            )
        }
    }
}

// Draws one selectable mode entry: its logo, title, subtitle, optional badges,
// availability dot and checkmark, with press feedback and click handling.
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun ModeRow(
    mode: ModeDefinition,
    isActive: Boolean,
    isAvailable: Boolean,
    onClick: () -> Unit,
    graceBadge: String? = null,
    onLongPress: (() -> Unit)? = null,
    showAvailabilityDot: Boolean = true,
    showCheckmark: Boolean = true,
    paintBackground: Boolean = true,
    contentPadding: Boolean = true,
    modifier: Modifier = Modifier,
) {
    // This uses the same press-scale pattern as BrandModeRow, with its own animation label.
    val interactionSource = remember { MutableInteractionSource() }
    val pressed by interactionSource.collectIsPressedAsState()
    val scale by animateFloatAsState(
        if (pressed) 0.975f else 1f,
        tween(90),
        label = "mode-press",
    )
    // The caller's modifier comes first in the chain. paintBackground and contentPadding let a
    // wrapping container take over the highlight and spacing, as the cloud row does.
    Row(
        modifier
            .fillMaxWidth()
            .background(if (paintBackground && isActive) QuanemexColors.accent.copy(alpha = 0.08f) else Color.Transparent)
            .graphicsLayer {
                // The scale is read inside the layer block, so the press animation does not
                // recompose the row.
                scaleX = scale
                scaleY = scale
            }
            .combinedClickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick,
                onLongClick = onLongPress,
            )
            .then(if (contentPadding) Modifier.padding(horizontal = 12.dp, vertical = 9.dp) else Modifier),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Crop fills the 28dp square even when the logo's aspect ratio differs, and the rounded
        // clip trims the overflow.
        Image(
            painter = painterResource(mode.logoRes),
            contentDescription = mode.title,
            modifier = Modifier.size(28.dp).clip(RoundedCornerShape(6.dp)),
            contentScale = ContentScale.Crop,
        )
        Spacer(Modifier.width(12.dp))
        Column(modifier = Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    mode.title,
                    color = QuanemexColors.textPrimary,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium,
                )
                Spacer(Modifier.width(6.dp))
                // Only the "cloud" mode carries the "Pro" badge.
                if (mode.id == "cloud") {
                    ModeBadge("Pro", QuanemexColors.accent, QuanemexColors.accent.copy(alpha = 0.12f))
                }
            }
            Spacer(Modifier.height(2.dp))
            // Mode subtitles stop at two lines with an ellipsis, whereas brand row subtitles can
            // wrap freely.
            Text(
                mode.subtitle,
                color = QuanemexColors.textTertiary,
                fontSize = 11.sp,
                lineHeight = 14.sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            if (graceBadge != null) {
                Text(
                    graceBadge,
                    color = QuanemexColors.textSecondary,
                    fontSize = 11.sp,
                    lineHeight = 14.sp,
                )
            }
        }
        // The dot can be hidden, as the cloud row does, while the row stays clickable.
        if (showAvailabilityDot) {
            Box(
                Modifier
                    .size(7.dp)
                    .clip(CircleShape)
                    .background(if (isAvailable) QuanemexColors.success else QuanemexColors.textTertiary.copy(alpha = 0.5f)),
            )
        }
        // The check needs both showCheckmark and isActive.
        if (showCheckmark && isActive) {
            Spacer(Modifier.width(8.dp))
            Icon(LucideIcons.check, null, Modifier.size(18.dp), tint = QuanemexColors.accent)
        }
    }
}

// Scales a mode row uniformly by the animated scale value.
private fun GraphicsLayerScope.modeRowScale(state: State<Float>) {
    // This applies the same scale to both axes, as the inline layer blocks in the row composables
    // do.
    scaleX = state.value
    scaleY = state.value
}

/**
 * This is a pill-shaped toggle for one harness, at least 44dp tall and 72dp wide. Selection
 * changes the fill, the border colour and the title colour, and a dot shows availability
 * independently of selection.
 */
@Composable
private fun HarnessChip(
    title: String,
    selected: Boolean,
    available: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // One shape is used for both clip and border, so the outline follows the clipped corners.
    val shape = RoundedCornerShape(10.dp)
    Row(
        modifier = modifier
            .heightIn(min = 44.dp)
            .widthIn(min = 72.dp)
            .clip(shape)
            .background(if (selected) QuanemexColors.surface else QuanemexColors.background)
            .border(
                1.dp,
                if (selected) QuanemexColors.accent.copy(alpha = 0.45f)
                else QuanemexColors.textTertiary.copy(alpha = 0.18f),
                shape
            )
            .quanemexPressClickable(onClick = onClick)
            .padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Center
    ) {
        // The dot colour depends only on available, so an unavailable chip can still appear
        // selected.
        Box(
            modifier = Modifier
                .size(7.dp)
                .clip(CircleShape)
                .background(if (available) QuanemexColors.success else QuanemexColors.textTertiary.copy(alpha = 0.5f))
        )
        Spacer(Modifier.width(6.dp))
        // The title turns accent-coloured when the chip is selected.
        Text(title, color = if (selected) QuanemexColors.accent else QuanemexColors.textPrimary, fontSize = 14.sp, fontWeight = FontWeight.Medium, maxLines = 1)
    }
}

/**
 * This is a small pill label, single line with an ellipsis, used for the "Pro" tag in ModeRow.
 */
@Composable
private fun ModeBadge(text: String, textColor: Color, bgColor: Color, modifier: Modifier = Modifier) {
    // Clip comes before background and padding after it, so the fill is rounded and the text is
    // inset inside it.
    Text(
        text = text,
        modifier = modifier
            .clip(RoundedCornerShape(4.dp))
            .background(bgColor)
            .padding(horizontal = 5.dp, vertical = 1.dp),
        color = textColor,
        fontSize = 10.sp,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis
    )
}

/**
 * This closing row opens the connection portal through the caller's onClick.
 */
@Composable
private fun AddConnectionRow(onClick: () -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .quanemexPressClickable(onClick = onClick)
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(LucideIcons.CirclePlus, null, Modifier.size(18.dp), QuanemexColors.textTertiary)
        Spacer(Modifier.width(12.dp))
        // weight(1f) lets the label take the free space, which pushes the chevron to the row's
        // end.
        Text(L10n.addConnection, Modifier.weight(1f), color = QuanemexColors.textSecondary, fontSize = 14.sp)
        Icon(LucideIcons.AutoMirrored.ChevronRight, null, Modifier.size(16.dp), QuanemexColors.textTertiary)
    }
}

// The connection status block: a header label, the connection chain,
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
    // Only CONNECTED counts as connected; every other state falls to connecting or disconnected
    // below.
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
            // ConnectionChain and OverallStatusBadge receive the same inputs, so the chain and the
            // footer badge are derived from one snapshot.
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
            // This spacing sits above the hairline that separates the chain from the footer.
            Spacer(Modifier.height(8.dp))
            // Hairline divider.
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(0.5.dp)
                    .background(QuanemexColors.textTertiary.copy(alpha = 0.15f))
            )
            // This spacing sits below the hairline, before the footer row.
            Spacer(Modifier.height(8.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The badge sits on the left, and the weighted spacer pushes the action button to
                // the right.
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
                Spacer(Modifier.weight(1f))
                // The first hop combines the phone's own connection, the probe result and the
                // connecting spinner into one policy value.
                val hop = AgentBridgeChainPolicy.hop1(
                    phoneReachesServer = isConnected,
                    probeReachedServer = agentProbeReachedServer,
                    phoneConnecting = paintsConnectingSpinner,
                )
                // For example, ccActive with both cc flags false reaches no earlier branch and
                // gives UNKNOWN. With grokActive and grokBridgeConfirmedOffline, plus codexActive
                // and codexBridgeOnline, the result is OFFLINE, because the offline checks come
                // first.
                val hop2 =
                    when {
                        // Confirmed offline always wins.
                        grokActive && grokBridgeConfirmedOffline -> AgentBridgeChainPolicy.Hop2.OFFLINE
                        codexActive && codexBridgeConfirmedOffline -> AgentBridgeChainPolicy.Hop2.OFFLINE
                        ccActive && ccBridgeConfirmedOffline -> AgentBridgeChainPolicy.Hop2.OFFLINE
                        // Cursor has no confirmed-offline flag, so an active cursor whose bridge
                        // is not online counts as offline rather than unknown.
                        cursorActive && !cursorBridgeOnline -> AgentBridgeChainPolicy.Hop2.OFFLINE
                        // Online when the active bridge reports online, or when grok, codex and cc are all inactive.
                        grokActive && grokBridgeOnline -> AgentBridgeChainPolicy.Hop2.ONLINE
                        codexActive && codexBridgeOnline -> AgentBridgeChainPolicy.Hop2.ONLINE
                        ccActive && ccBridgeOnline -> AgentBridgeChainPolicy.Hop2.ONLINE
                        cursorActive && cursorBridgeOnline -> AgentBridgeChainPolicy.Hop2.ONLINE
                        // An active cursor is always decided by one of the two cursor branches
                        // above. Reaching this branch therefore means no bridged agent is active,
                        // and the second hop is treated as online.
                        !grokActive && !codexActive && !ccActive -> AgentBridgeChainPolicy.Hop2.ONLINE
                        else -> AgentBridgeChainPolicy.Hop2.UNKNOWN
                    }
                // The footer action chooses only the button's label. The click always goes to
                // onReconnect.
                val action = AgentBridgeChainPolicy.footerAction(hop, hop2)
                TextButton(
                    onClick = onReconnect,
                    content = if (action == AgentBridgeChainPolicy.FooterAction.REFRESH_STATUS) {
                        refreshStatusButtonContent
                    } else {
                        reconnectButtonContent
                    },
                )
            }
        }
    }
}

@Composable
private fun EngineUsageSection(engine: String) {
    // The key gives each engine its own view model under the same owner, "usage-cc" or
    // "usage-codex", so their snapshots do not overwrite each other.
    val usageViewModel = hiltViewModel<EngineUsageViewModel>(key = "usage-$engine")
    val lifecycleOwner = LocalLifecycleOwner.current
    val lifecycle = lifecycleOwner.lifecycle
    val snapshot by usageViewModel.snapshot.collectAsState()
    // A snapshot left over from another engine's scope is not shown.
    val response = snapshot.takeIf { usageViewModel.isCurrentScope(engine) }
    // The model state is looked up per engine and supplies the config and live model names for the
    // header label.
    val modelState by usageViewModel.models.state(engine).collectAsState()
    // Collecting languageFlow recomposes this section on a language change, so zh and the policy
    // titles update.
    val language by L10n.languageFlow.collectAsState()
    val zh = L10n.isZh()
    val codex = engine == "codex"

    // On each new engine or lifecycle, this first calls refreshIfIdle for the models, then runs
    // observeEngineUsage only while resumed. Pausing cancels the observation, and resuming starts
    // it again.
    LaunchedEffect(engine, lifecycle) {
        usageViewModel.models.refreshIfIdle(engine)
        lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            observeEngineUsage(usageViewModel, engine)
        }
    }

    // now starts at composition time. Its producer runs engineUsageNow only while the lifecycle is
    // RESUMED.
    val now by produceState(initialValue = System.currentTimeMillis(), lifecycle) {
        lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            engineUsageNow()
        }
    }
    // A null response becomes an empty list. The policy then filters the windows by engine and
    // time, and an empty result shows the "usage unavailable" line below.
    val windows = EngineUsagePolicy.visible(response?.windows.orEmpty(), codex, now)
    // The policy picks a model label from the configured and live names; a null result leaves the
    // header with the title only.
    val modelLabel = EngineUsagePolicy.connectionModel(
        codex = codex,
        config = modelState.configModel,
        live = modelState.currentModel,
    )
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp)
            .padding(top = 16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = L10n.tokenUsage,
            color = QuanemexColors.textTertiary,
            fontSize = 11.sp,
            fontFamily = FontFamily.Monospace,
        )
        Spacer(Modifier.height(8.dp))
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(8.dp))
                .background(QuanemexColors.surface)
                .padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = if (codex) "Codex" else "Claude Code",
                    color = QuanemexColors.textSecondary,
                    fontSize = 13.sp,
                )
                Spacer(Modifier.weight(1f))
                if (modelLabel != null) Text(
                    text = modelLabel,
                    color = QuanemexColors.textTertiary,
                    fontSize = 11.sp,
                    fontFamily = FontFamily.Monospace,
                    maxLines = 1,
                )
            }
            // The placeholder and the window list exclude each other, because the list below draws
            // nothing when windows is empty.
            if (windows.isEmpty()) {
                Text(
                    text = if (zh) "— · 暂未获取用量" else "— · Usage unavailable",
                    color = QuanemexColors.textTertiary,
                    fontSize = 11.sp,
                )
            }
            // Each visible window gets a title and detail row, an optional bar and a freshness
            // line.
            windows.forEach { window ->
                val percent = EngineUsagePolicy.percent(window, now)
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        EngineUsagePolicy.title(window.id, codex, zh),
                        color = QuanemexColors.textSecondary,
                        fontSize = 12.sp,
                    )
                    Spacer(Modifier.weight(1f))
                    // The reference resolves to the two-argument formatResetStamp below, whose
                    // Boolean chooses between date-and-time and time-only formats.
                    Text(
                        text = EngineUsagePolicy.detail(window, now, codex, zh, ::formatResetStamp),
                        color = QuanemexColors.textSecondary,
                        fontSize = 11.sp,
                    )
                }
                if (percent != null) {
                    // The percent becomes a fraction without clamping, so 42.0 gives 0.42f.
                    LinearProgressIndicator(
                        progress = { percentToFloat(percent) },
                        modifier = Modifier.fillMaxWidth(),
                        color = when {
                            // These are the same 90 and 70 colour thresholds as the kimi card.
                            percent >= 90.0 -> Color.Red
                            percent >= 70.0 -> Color(0xFFFF9500)
                            else -> Color(0xFF34C759)
                        },
                    )
                }
                // The freshness line is rendered as stale when there is no current response or
                // when the response itself is flagged stale.
                val stale = response == null || response.stale
                Text(
                    text = EngineUsagePolicy.freshness(window, stale, now, zh, ::formatStamp),
                    color = QuanemexColors.textTertiary,
                    fontSize = 11.sp,
                )
            }
        }
    }
}

// Top-level helpers for the mode picker sheet: date and time formatting,
// percentage conversion, and small readers that unwrap Compose state values.
private fun formatResetStamp(millis: Long, showDate: Boolean): String {
    // With showDate true the result looks like a medium date plus short time; with false it is
    // just the short time, both in the default locale.
    val formatter = if (showDate) {
        DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT)
    } else {
        DateFormat.getTimeInstance(DateFormat.SHORT)
    }
    return formatter.format(Date(millis))
}

/**
 * This is the same arithmetic as percentToFraction: 90.0 gives 0.9f.
 */
private fun percentToFloat(percent: Double): Float = (percent / 100.0).toFloat()

private fun State<String>.asString(): String = value

private fun State<DshState>.asDsh(): DshState = value

private fun State<PiState>.asPi(): PiState = value

private fun State<KimiState>.asKimi(): KimiState = value

private fun State<AgentPresenceView>.asPresence(): AgentPresenceView = value

private fun State<String>.asText(): String = value

/**
 * KimiUsageSection reads its ticking clock through this; reading value during composition
 * subscribes the caller to every tick.
 */
private fun State<Long>.asLong(): Long = value

private fun State<AgentPresenceView>.asPresenceState(): AgentPresenceView = value

private fun State<String>.asModeStatus(): String = value

private fun State<Boolean>.asSelected(): Boolean = value

private fun State<Float>.asFloat(): Float = value

private fun State<QuanemexCloudAPI.EngineUsageResponse>.asEngineUsage(): QuanemexCloudAPI.EngineUsageResponse = value

private fun State<EngineModelState>.asEngineModelState(): EngineModelState = value

private fun State<Long>.asUsageTimestamp(): Long = value

/**
 * id is the key for selection, availability, grace badges and unbind calls, while title and
 * subtitle are display strings resolved when allModes is read.
 */
private data class ModeDefinition(
    val id: String,
    val title: String,
    val subtitle: String,
    @DrawableRes val logoRes: Int,
)

// Graphics-layer callback that applies the animated scale of the brand mode row to both axes.
private fun Modifier.brandModeRowGraphicsLayer(scale: State<Float>): Modifier =
    graphicsLayer {
        /**
         * Reading the State inside the layer block keeps scale changes in the draw phase, as in
         * the row composables above.
         */
        scaleX = scale.asFloat()
        scaleY = scale.asFloat()
    }
