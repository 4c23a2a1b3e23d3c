package com.belmevo.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.belmevo.app.R
import com.belmevo.app.ui.cursor.CursorConnectionPhase
import com.belmevo.app.ui.cursor.CursorUsagePolicy
import com.belmevo.app.ui.grok.GrokComposerStatusPolicy
import com.belmevo.app.ui.theme.QuanemexColors
import com.belmevo.app.ui.theme.QuanemexRadius
import com.belmevo.app.ui.theme.QuanemexType
import com.belmevo.app.util.L10n
import com.belmevo.app.websocket.ConnectionState

/**
 * A composable getter rebuilds the list on each read, so titles and subtitles follow the current
 * L10n language. Row order here is display order.
 */
private val allModes: List<ModeDefinition>
    @Composable
    get() = listOf(
        ModeDefinition("cloud", L10n.modeNextAgent, L10n.modeManagedAI, R.drawable.logo_belmevo),
        ModeDefinition("myopenclaw", L10n.modeMyOpenClaw, L10n.modeYourOwnAI, R.drawable.logo_openclaw),
        ModeDefinition("myhermes", L10n.modeMyHermes, L10n.modeAnyOpenAI, R.drawable.logo_hermes),
    )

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
    cursorPhase: CursorConnectionPhase? = CursorConnectionPhase.CHECKING,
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

    // Swipe, scrim tap and back press all route to onDismiss. Hiding the sheet is left to the
    // caller.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = quanemexBg,
    ) {
        // Status bar padding keeps the header clear of the status bar once the sheet expands to
        // full height, which is the only state since partial expansion is skipped.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .statusBarsPadding()
                .interactiveKeyboardDismiss()
                .padding(bottom = 24.dp),
        ) {
            // Header with title + subtitle
            Box(
                modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp),
                contentAlignment = Alignment.Center,
            ) {
                // The title reuses the cloud mode's name string rather than a separate sheet
                // title.
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(
                        L10n.modeNextAgent,
                        style = QuanemexType.h1,
                        fontWeight = FontWeight.Bold,
                        color = QuanemexColors.text,
                    )
                    // The subtitle invites the user to pick a runner. The list below supplies the
                    // choices.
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

            // ── Connection health ──────────────────────────────────
            if (connectionState != ConnectionState.LIVE) {
                // These are read on each recomposition of this branch, so the health view tracks
                // the repository only as often as the sheet recomposes.
                val node = OpenClawRepository.getNode()
                val isReconnecting = connectionState == ConnectionState.RECONNECTING
                val asserted = OpenClawRepository.isAssertedOnline(node)
                val confirmed = OpenClawRepository.isOffline(node)
                when {
                    // Reconnecting a known node for too many attempts counts as lost.
                    isReconnecting && node != null && reconnectAttempt >= CONNECTION_HEALTH_RECONNECT_RED_AFTER_ATTEMPTS ->
                        ConnectionHealthDisconnected(node, agentProbeReachedServer, onReconnect = onReconnect)
                    // A known node still below the attempt limit, or one neither asserted online
                    // nor confirmed offline, shows as reconnecting. Every other case falls to the
                    // disconnected view, including a null node.
                    node != null && (isReconnecting || (!asserted && !confirmed)) ->
                        ConnectionHealthReconnecting(node)
                    else -> ConnectionHealthDisconnected(node, agentProbeReachedServer, onReconnect = onReconnect)
                }
            }

            // ── Mode list ─────────────────────────────────────────
            Column(
                modifier = Modifier.padding(horizontal = 16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
// Every mode is listed, paired or not.
allModes.forEach { mode ->
    val isCurrent = currentMode == mode.id
    // The current mode counts as activated even when activatedModes leaves it out.
    val isActivated = mode.id in activatedModes || isCurrent
    // Pairing comes from availableModes, not activatedModes. With the empty default no row is
    // paired, so no row switches mode or offers unbind.
    val isPaired = mode.id in availableModes

    // Presence is tri-state. Null hides the dot. Cloud yields only true or null, never false.
    // OpenClaw yields true or false while paired and null otherwise.
    ModeRow(
        badge = graceBadges[mode.id],
        badgeUnpaired = false,
        connectionHealth = null,
        // Presence dot: cloud when paired and writable, OpenClaw when paired and live.
        presenceOnline = when (mode.id) {
            "cloud" -> true.takeIf { isPaired && !isReadOnly }
            "myopenclaw" -> (connectionState == ConnectionState.LIVE).takeIf { isPaired }
            else -> null
        },
        icon = mode.icon,
        title = mode.title,
        subtitle = mode.subtitle,
        isHighlighted = isCurrent,
        isPaired = isPaired,
        // Only paired rows switch mode.
        onClick = { if (isPaired) onSelectMode(mode.id) else {} },
        onUnbind = onUnbindMode?.takeIf { isPaired }?.let { cb -> { cb(mode.id) } },
    )
}

// Always-visible cloud computer row.
ComputerModeRowCard(
    isActive = computerActive,
    bridgeOnline = computerOnline,
    onClick = onSelectComputer,
    onSelectTerminal = onSelectCloudHarness,
)
            }
        }
    }
}
