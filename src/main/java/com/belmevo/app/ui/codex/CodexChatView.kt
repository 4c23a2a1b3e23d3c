/*
 * Renders the Codex tab: a header with a connection pill, a refresh control and an account badge,
 * then exactly one body screen picked in a fixed order of precedence. The main composable collects
 * many StateFlows from CodexConnectionViewModel and checks them in this order: the not-linked
 * empty state, the work-device-required screen, the cannot-reach-server retry, the open session
 * (or its skills list), the pairing screen and finally the session sidebar. Each fallback screen
 * ends with an early return from the Column, so nothing below it is composed. The helpers at the
 * end build the `codex resume` command text and show a bar that copies it and briefly confirms the
 * copy.
 */
package com.belmevo.app.ui.codex

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.belmevo.app.data.model.CCSession
import com.belmevo.app.ui.cc.AgentDeviceHistoryPolicy
import com.belmevo.app.ui.cc.AgentNotLinked
import com.belmevo.app.ui.cc.AgentWorkDeviceRequired
import com.belmevo.app.ui.components.AccountIdentityBadge
import com.belmevo.app.ui.components.ConnectionPillState
import com.belmevo.app.ui.components.FramedBrandChip
import com.belmevo.app.ui.components.QuanemexHeader
import com.belmevo.app.ui.icons.LucideIcons
import com.belmevo.app.ui.session.AgentLandingIssuePolicy
import com.belmevo.app.ui.theme.QuanemexColors
import com.belmevo.app.util.isCanonicalSessionUuid
import com.belmevo.app.util.L10n
import com.belmevo.app.websocket.ConnectionState

import kotlinx.coroutines.delay

/**
 * An openSession that is not null wins over every fallback screen except the two "no selection"
 * checks, which also require openSession to be null. The sessions list feeds both the cached-count
 * policies and the sidebar.
 */
@Composable
fun CodexChatView(
    phoneConnectionState: ConnectionState,
    phoneReconnectAttempt: Int = 0,
    sessions: List<CCSession>,
    openSession: CCSession?,
    bridgeOnline: Boolean,
    connectViewModel: CodexConnectionViewModel,
    onNavigateToHome: () -> Unit = {},
    onNavigateToSettings: () -> Unit = {},
    // Logged-in account info shown in the header badge.
    accountEmail: String? = null,
    planLabel: String? = null,
    onModePillClick: () -> Unit,
    onSwitcherClick: () -> Unit,
    onNewSessionClick: () -> Unit,
    onRefresh: () -> Unit,
    onConnectComputer: () -> Unit
) {
        val loadingSessions by connectViewModel.loading.collectAsState()
        val sessionLoadError by connectViewModel.sessionLoadError.collectAsState()
        val workSelection by connectViewModel.workSelection.collectAsState()
        // The per-engine folder selection is looked up under "codex". When it is null and no
        // session is open, one of the two device fallback screens below is shown instead of the
        // sidebar.
        val selection = workSelection.selected["codex"]
        val workRoster by connectViewModel.workRoster.collectAsState()
        val selectedWorkDeviceId = workSelection.computerId
        // This is evaluated only when a computer is selected; with no computerId the result is
        // false. The policy gets the session count, whether the catalog has loaded, and whether
        // any catalog entry has this device's loginDeviceId with engine "codex". For example, if
        // device "A" lists only a non-codex entry, the third argument is false.
        val showNotLinkedEmpty = selectedWorkDeviceId?.let { selectedId ->
            AgentDeviceHistoryPolicy.showsNotLinkedEmptyState(
                sessions.size,
                workRoster.catalogLoaded,
                workRoster.catalog.any {
                    it.loginDeviceId == selectedId && it.engine == "codex"
                }
            )
        } ?: false
        // Keyed on Unit, so this runs once when the view enters composition, not on every
        // recomposition. It reconnects only if the view model reports that a work device is still
        // needed.
        LaunchedEffect(Unit) {
            if (connectViewModel.needsWorkDevice()) {
                connectViewModel.retryWorkConnection()
            }
        }

        val openSessionId by connectViewModel.openSessionIdentity.collectAsState()
        val lastCloudOnline by connectViewModel.lastCloudOnline.collectAsState()
        val probeReachedServer by connectViewModel.probeReachedServer.collectAsState()
        val sidebarSyncState by connectViewModel.sidebarSyncState.collectAsState()
        val paperRefreshState by connectViewModel.manualRefreshState.collectAsState()
        val sessionWindow by connectViewModel.sessionWindow.collectAsState()
        val windowHeld by connectViewModel.windowHeld.collectAsState()
        val unsentNewSessions by connectViewModel.unsentNewSessions.collectAsState()
        // A non-null snapshot is passed as serverAnswered to the reachability policy, and its
        // pending field decides whether the takeover section is shown above the sidebar.
        val connectSnapshot by connectViewModel.bridgeInfo.collectAsState()
        // The open session's folder skills, in place of its body while shown.
        var showSkills by remember { mutableStateOf(false) }

        // imePadding keeps the body and any input above the on-screen keyboard.
        Column(
            modifier = Modifier.fillMaxSize().background(QuanemexColors.surfaceLight).imePadding()
        ) {
            // Codex header.
            QuanemexHeader(
                pill = ConnectionPillState(
                    connectionState = phoneConnectionState,
                    selectedMode = "codex",
                    confirmedMode = "codex".takeIf { bridgeOnline },
                    pluginConnected = bridgeOnline,
                    isReadOnly = false,
                    agentMode = "codex",
                    agentOnline = bridgeOnline,
                    agentCloudServing = lastCloudOnline,
                    agentProbeReachedServer = probeReachedServer,
                    reconnectAttempt = phoneReconnectAttempt,
                ),
                onModePillClick = onModePillClick,
                title = {
                    FramedBrandChip(onClick = onNavigateToHome)
                },
                trailing = {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The refresh control follows the context. With an open session, it reads
                        // the session view model's refresh state and action. Otherwise it reads
                        // the list-level manual refresh state and calls the caller's onRefresh.
                        if (openSession != null) {
                            // This flips showSkills, which the open-session branch reads to swap
                            // the session body for the skills screen. The flag is held by an
                            // unkeyed remember in this composable.
                            TextButton(onClick = { showSkills = !showSkills }) { Text(L10n.ccCloudSkillsSkills, color = QuanemexColors.accent) }
                            // The session view model is obtained here by openSessionId, the same
                            // identity the body branch keys on further down.
                            val sessionViewModel = rememberCodexOpenSessionViewModel(openSessionId)
                            val sessionRefreshState by sessionViewModel.paperRefreshState.collectAsState()
                            CodexHeaderRefreshChrome(
                                state = sessionRefreshState,
                                onClick = sessionViewModel::manualRefresh
                            )
                        } else {
                            CodexHeaderRefreshChrome(
                                state = paperRefreshState,
                                onClick = { onRefresh() }
                            )
                        }
                        AccountIdentityBadge(
                            email = accountEmail,
                            planLabel = planLabel,
                            onClick = onNavigateToSettings
                        )
                    }
                },
                canvasColor = QuanemexColors.surfaceLight
            )

            // No Codex context (no open session, no device work selection)
            // and the selected device has no Codex login.
            if (selection == null && openSession == null && showNotLinkedEmpty) {
                // weight(1f) gives the empty state all the height left under the header.
                AgentNotLinked(
                    engine = "Codex",
                    computer = workSelection.computerName,
                    onConnect = onConnectComputer,
                    onRefresh = connectViewModel::retryWorkConnection,
                    modifier = Modifier.weight(1f)
                )
                // Leaving the Column lambda here means none of the later screens are composed
                // while this empty state is shown.
                return@Column
            }
            // This is reached when there is no selection and no open session but the not-linked
            // state did not apply. That happens, for example, when no computer is selected or the
            // catalog already has a codex login for it.
            if (selection == null && openSession == null) {
                AgentWorkDeviceRequired(
                    computerSelected = workSelection.computerId != null,
                    onSettings = onNavigateToSettings,
                    onRetry = connectViewModel::retryWorkConnection,
                    modifier = Modifier.weight(1f)
                )
                // This early return likewise keeps the reachability check and the main branch from
                // running.
                return@Column
            }
            // With no open session, the landing policy decides whether the
            // server is unreachable; show the retry screen instead of the list.
            val showCannotReach = openSession == null &&
                AgentLandingIssuePolicy.showsCannotReachServer(
                    confirmedOffline = connectViewModel.bridgeConfirmedOffline(),
                    bridgeOnline = bridgeOnline,
                    cachedSessionCount = sessions.size,
                    serverAnswered = connectSnapshot != null
                )
            // showCannotReach can only be true with no open session, so an open session is never
            // replaced by this retry screen whatever the bridge state.
            if (showCannotReach) {
                Box(
                    modifier = Modifier.weight(1f).fillMaxWidth(),
                    contentAlignment = Alignment.TopStart
                ) {
                    // Both calls run on the same tap: first the cloud probe, then the caller's
                    // refresh.
                    CodexCannotReachServer(onRetry = {
                        // Cloud probe first, then the caller's refresh.
                        connectViewModel.probeWithRetry()
                        onRefresh()
                    })
                }
                return@Column
            }

            when {
                // The when branches are checked in order. The pairing screen therefore appears
                // only when no session is open, the bridge is offline and sessions are not
                // loading. While loading, the sidebar branch is used even with the bridge offline.
                openSession != null -> {
                    // Keying on openSessionId throws away the composition state under it when the
                    // identity changes, so one session's remembered UI state does not carry into
                    // the next.
                    key(openSessionId) {
                        val sessionViewModel =
                            rememberCodexOpenSessionViewModel(openSessionId)
                        // Installing a skill asks Codex in this session.
                        if (showSkills) {
                            // Installing a skill closes the skills view first, then sends the
                            // prompt through the same session view model that the body uses.
                            CodexCloudSkillsScreen(openSession.cwd, onInstallSkill = { prompt -> showSkills = false; sessionViewModel.send(prompt) })
                        } else CodexSessionBody(
                            resumeSessionId = openSession.key,
                            cwd = openSession.cwd,
                            externalOpenIn = openSession.openIn,
                            sourceDeviceId = openSession.sourceDeviceId,
                            viewModel = sessionViewModel,
                            modifier = Modifier.weight(1f),
                            switcherTitle = openSession.codexSidebarTitle,
                            onSwitcher = onSwitcherClick,
                            onNewSession = onNewSessionClick,
                            newSessionLabel = L10n.codexNewSessionShort,
                            macCloudOnline = lastCloudOnline
                        )
                    }
                }
                // Without a bridge the landing is the pairing screen, as for Claude Code: the
                // install command, the paired computer and any takeover waiting for approval.
                !bridgeOnline && !loadingSessions -> CodexConnectView(connectViewModel)
                else -> {
                    // A second Mac asking to take over is offered above the sessions.
                    if (connectSnapshot?.pending != null) {
                        // The section is shown only while the bridge snapshot reports a pending
                        // takeover, and it sits above the sidebar without replacing it.
                        Box(Modifier.padding(horizontal = 12.dp, vertical = 8.dp)) { CodexConnectedMacSection(connectViewModel) }
                    }
                    // This runs on first entry to the list and again each time the folder's
                    // cacheNamespace changes. A null selection gives a null key, which still runs
                    // once.
                    LaunchedEffect(selection?.cacheNamespace) {
                        connectViewModel.revalidateSidebarOnEntry()
                    }
                    // The same namespace key resets the sidebar's remembered state when the folder
                    // changes, so scroll and expansion do not leak between folders.
                    key(selection?.cacheNamespace) {
                        // The issue is recomputed on each recomposition from the current load
                        // error and the bridge's confirmed-offline flag. onOpenSettingsClick is a
                        // no-op in this view.
                        CodexSessionSidebar(
                            Modifier
                                .weight(1f)
                                .fillMaxWidth(),
                            true,
                            loadingSessions,
                            AgentLandingIssuePolicy.issue(
                                loadError = sessionLoadError,
                                bridgeConfirmedOffline = connectViewModel.bridgeConfirmedOffline()
                            ),
                            sessions,
                            "Codex",
                            bridgeOnline,
                            sidebarSyncState,
                            paperRefreshState,
                            onSessionClick = { session ->
                                connectViewModel.openSession(session)
                            },
                            onRenameRequest = connectViewModel::renameSession,
                            onSessionMutation = connectViewModel::mutateSession,
                            onRefresh = {
                                connectViewModel.refreshSidebar()
                            },
                            onNewSessionClick = {
                                onNewSessionClick()
                            },
                            onOpenSettingsClick = {},
                            selectedFolder = selection,
                            window = sessionWindow,
                            onLoadEarlier = { connectViewModel.loadEarlierSessions() },
                            onSearch = { q -> connectViewModel.searchComputer(q) },
                            windowHeld = windowHeld,
                            unsentSessions = unsentNewSessions,
                            onOpenUnsentSession = connectViewModel::openUnsentNewSession,
                            onReloadUnsentSessions = connectViewModel::reloadUnsentNewSessions
                        )
                    }
                }
            }
    }
}

@Composable
private fun CodexCannotReachServer(onRetry: () -> Unit) {
    // Fills the available space and centres a column holding an offline label, an explanation and
    // a pill-shaped retry action.
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center
    ) {
        Column(
            modifier = Modifier.padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = L10n.statusOffline,
                color = QuanemexColors.textSecondary,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold
            )
            Spacer(modifier = Modifier.height(8.dp))
            Text(
                text = L10n.cannotReachServer,
                color = QuanemexColors.textTertiary,
                fontSize = 13.sp,
                textAlign = TextAlign.Center
            )
            Spacer(modifier = Modifier.height(16.dp))
            // Modifier order matters here. clip comes before background and clickable so the tint
            // and ripple are circular. padding comes after clickable so the touch target includes
            // the padded area.
            Text(
                text = L10n.retry,
                modifier = Modifier
                    .clip(CircleShape)
                    .background(QuanemexColors.accent.copy(alpha = 0.1f))
                    .clickable(onClick = onRetry)
                    .padding(horizontal = 20.dp, vertical = 8.dp),
                color = QuanemexColors.accent,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold
            )
        }
    }
}

/**
 * Header refresh button: spinner while refreshing, refresh icon otherwise,
 * with a small success or failure badge in the bottom-end corner.
 */
@Composable
private fun CodexHeaderRefreshChrome(
    state: CodexManualRefreshState,
    onClick: () -> Unit
) {
    // BottomEnd alignment places the status badge at the button's lower corner, and the 2 dp
    // offset pushes it slightly past the edge.
    Box(contentAlignment = Alignment.BottomEnd) {
        // Disabling the button while a refresh runs stops repeated taps from starting overlapping
        // refreshes.
        IconButton(
            onClick = onClick,
            enabled = !state.isRefreshing,
            modifier = Modifier.size(32.dp)
        ) {
            if (state.isRefreshing) {
                CircularProgressIndicator(
                    modifier = Modifier.size(16.dp),
                    strokeWidth = 2.dp,
                    color = QuanemexColors.textTertiary
                )
            } else {
                Icon(
                    LucideIcons.refreshCw,
                    contentDescription = L10n.codexFilePreviewRefresh,
                    modifier = Modifier.size(16.dp),
                    tint = QuanemexColors.textTertiary
                )
            }
        }
        // If both flags were true, the success check would be shown, because failure is checked
        // only in the else branch.
        if (state.showsSuccess) {
            Icon(
                LucideIcons.check,
                contentDescription = null,
                modifier = Modifier
                    .size(10.dp)
                    .offset(x = 2.dp, y = 2.dp),
                tint = QuanemexColors.success
            )
        } else if (state.showsFailure) {
            Icon(
                LucideIcons.x,
                contentDescription = null,
                modifier = Modifier
                    .size(10.dp)
                    .offset(x = 2.dp, y = 2.dp),
                tint = QuanemexColors.error
            )
        }
    }
}

/**
 * The resume command is offered only for ids that pass isCanonicalSessionUuid. Any other key makes
 * CodexResumeCommandBar render nothing.
 */
fun shouldShowCodexResumeCommand(sessionId: String): Boolean =
    isCanonicalSessionUuid(sessionId)

/**
 * For a session id S, the displayed text is "codex resume S".
 */
fun codexResumeDisplayCommand(sessionId: String): String = "codex resume $sessionId"

/**
 * The copied text extends the displayed one. For id S it yields "codex resume S
 * --dangerously-bypass-approvals-and-sandbox", so the clipboard holds more than the bar shows.
 */
fun codexResumeCopyCommand(sessionId: String): String =
    "${codexResumeDisplayCommand(sessionId)} --dangerously-bypass-approvals-and-sandbox"

/**
 * Shows the resume command on one line. Tapping it copies the extended command and for about 2.2
 * seconds swaps the text and icon to a success state.
 */
@Composable
fun CodexResumeCommandBar(
    sessionId: String,
    cwd: String
) {
    // Returning before any remember or effect means ineligible ids compose nothing at all.
    if (!shouldShowCodexResumeCommand(sessionId)) return
    val clipboardManager = LocalClipboardManager.current
    // Keyed by sessionId and cwd, so switching to another session or folder resets the copied flag
    // to false.
    var copied by remember(sessionId, cwd) { mutableStateOf(false) }

    // The effect restarts whenever copied changes and resets it after 2200 ms. Tapping again while
    // it is already true does not change the state, so the timer keeps running from the first tap.
    LaunchedEffect(copied) {
        if (copied) {
            delay(2200)
            copied = false
        }
    }

    // The outer padding sits outside the clickable region, while the inner padding after clickable
    // widens the tap target around the content.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp)
            .padding(top = 4.dp)
            .clickable {
                // This writes the copy command with the bypass flag, not the shorter text shown in
                // the bar.
                clipboardManager.setText(AnnotatedString(codexResumeCopyCommand(sessionId)))
                copied = true
            }
            .padding(horizontal = 10.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            LucideIcons.terminal,
            contentDescription = null,
            modifier = Modifier.size(12.dp),
            tint = QuanemexColors.textTertiary
        )
        // The row weight lets the text take the remaining width. MiddleEllipsis keeps both the
        // start of the command and the end of the id visible when it overflows one line.
        Text(
            text = if (copied) L10n.codexTerminalResumeCopied else codexResumeDisplayCommand(sessionId),
            modifier = Modifier.weight(1f),
            color = if (copied) QuanemexColors.success else QuanemexColors.textSecondary,
            fontSize = 11.sp,
            lineHeight = 14.sp,
            fontFamily = FontFamily.Monospace,
            letterSpacing = 0.sp,
            overflow = TextOverflow.MiddleEllipsis,
            maxLines = 1
        )
        // The icon follows the same copied flag as the text, switching between check and copy
        // together with the label and colour.
        Icon(
            if (copied) LucideIcons.check else LucideIcons.copy,
            contentDescription = null,
            modifier = Modifier.size(12.dp),
            tint = if (copied) QuanemexColors.success else QuanemexColors.textTertiary
        )
    }
}
