/*
 * Chooses what the chat layer draws from the agent display mode and the connection mode, and owns
 * the sheets around it. The agent string routes to one agent view; any other value draws the cloud
 * chat with its quick console on top. Whatever is shown, PushSessionReport reads the on-screen
 * session from the matching source and reports it for push. The mode picker, the unbind dialog and
 * the cloud chat's sheets are flags in Compose state that open when set and close through their
 * callbacks. The cloud chat builds its rows from the view model's flows and follows the newest
 * row.
 */
package com.belmevo.app.ui.chat

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import com.belmevo.app.data.model.CCMedia
import com.belmevo.app.data.model.ChatMessage
import com.belmevo.app.data.model.CCSession
import com.belmevo.app.ring.RingConversation
import com.belmevo.app.ui.cc.AgentFolderBrowser
import com.belmevo.app.ui.cc.CcConnectionViewModel
import com.belmevo.app.ui.cc.CcSessionSwitcherDialog
import com.belmevo.app.ui.cc.ClaudeCodeScreen
import com.belmevo.app.ui.codex.CodexChatView
import com.belmevo.app.ui.codex.CodexConnectionViewModel
import com.belmevo.app.ui.components.ModePickerSheet
import com.belmevo.app.service.PushSessionPolicy
import com.belmevo.app.ui.computer.ComputerChatScreen
import com.belmevo.app.ui.computer.ComputerViewModel
import com.belmevo.app.ui.cc.AgentConnectSurface
import com.belmevo.app.ui.cursor.CursorConnectView
import com.belmevo.app.ui.cursor.CursorConnectionViewModel
import com.belmevo.app.ui.cursor.MutateSidebar
import com.belmevo.app.ui.cursor.CursorMobileHome
import com.belmevo.app.ui.cursor.CursorSessionScreen
import com.belmevo.app.ui.dsh.DshScreen
import com.belmevo.app.ui.dsh.DshState
import com.belmevo.app.ui.dsh.DshViewModel
import com.belmevo.app.ui.grok.GrokChatScreen
import com.belmevo.app.ui.grok.GrokChatViewModel
import com.belmevo.app.ui.icons.LucideIcons
import com.belmevo.app.ui.kimi.AntigravityViewModel
import com.belmevo.app.ui.kimi.KimiScreen
import com.belmevo.app.ui.kimi.KimiViewModel
import com.belmevo.app.ui.kimi.OpenCodeViewModel
import com.belmevo.app.ui.navigation.PushNavigationViewModel
import com.belmevo.app.ui.navigation.Screen
import com.belmevo.app.ui.nextingtasks.QuickConsole
import com.belmevo.app.ui.pi.PiScreen
import com.belmevo.app.ui.pi.PiViewModel
import com.belmevo.app.ui.settings.SettingsViewModel
import com.belmevo.app.ui.settings.UnbindConfirmDialog
import com.belmevo.app.ui.settings.UnbindManifests
import com.belmevo.app.ui.theme.QuanemexColors
import com.belmevo.app.util.L10n
import com.belmevo.app.websocket.MessageAttachment
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.launch

/**
 * The chat layer under the home and settings drawers. The agent display mode picks what it shows:
 * each coding agent shows its own view, and with none the hosted, OpenClaw and Hermes connection
 * modes share the cloud chat. The mode picker is reachable from every view.
 */
@Composable
fun ChatScreen(
    cursorConnectionViewModel: CursorConnectionViewModel,
    requestFocusOnLaunch: Boolean,
    onOpenHomeSidebar: () -> Unit,
    onOpenSettingsSidebar: () -> Unit,
    viewModel: ChatViewModel = hiltViewModel(),
) {
    // The connection mode, such as "cloud".
    val mode by viewModel.connectionMode.collectAsState()
    // The agent whose view is shown; any value not matched below gets the cloud chat.
    val agent by viewModel.agentDisplayMode.mode.collectAsState()
    var showModePicker by remember { mutableStateOf(false) }
    // One lambda passed to every view, so each of them can open the picker.
    val openModePicker = { showModePicker = true }
    val connectionState by viewModel.connectionState.collectAsState()
    val context = LocalContext.current
    // Updated states, so the notice collector, started once per view model, still reads which
    // agent is shown now.
    val ccActive = rememberUpdatedState(agent == "claudecode")
    val codexActive = rememberUpdatedState(agent == "codex")
    val cursorActive = rememberUpdatedState(agent == "cursor")
    // Voice capture notices show as toasts unless a coding agent's own view is showing.
    LaunchedEffect(viewModel) { collectVoiceNotices(viewModel, context, ccActive, codexActive, cursorActive) }

    Box(Modifier.fillMaxSize().background(QuanemexColors.background)) {
        // "kimi", "opencode" and "antigravity" share one screen, each with its own store.
        when (agent) {
            "claudecode" -> ClaudeCodeScreen(onDismiss = openModePicker)
            "codex" -> CodexModeView(viewModel, onOpenHomeSidebar, onOpenSettingsSidebar, openModePicker)
            "cursor" -> CursorModeView(cursorConnectionViewModel, openModePicker)
            "grokbuild" -> GrokChatScreen(onMode = openModePicker, onHome = onOpenHomeSidebar)
            "pi" -> PiScreen(
                store = hiltViewModel<PiViewModel>().store,
                onMode = openModePicker,
                onHome = onOpenHomeSidebar,
                phoneConnectionState = connectionState,
                onNavigateToSettings = onOpenSettingsSidebar,
            )
            "kimi" -> KimiScreen(hiltViewModel<KimiViewModel>().store, openModePicker, onOpenHomeSidebar)
            "opencode" -> KimiScreen(hiltViewModel<OpenCodeViewModel>().store, openModePicker, onOpenHomeSidebar)
            "antigravity" -> KimiScreen(hiltViewModel<AntigravityViewModel>().store, openModePicker, onOpenHomeSidebar)
            "dsh" -> DshScreen(hiltViewModel<DshViewModel>().store, openModePicker, onOpenHomeSidebar)
            "computer" -> ComputerChatScreen(hiltViewModel(), openModePicker, onOpenHomeSidebar)
            else -> {
                // Both sit in the same Box, so the quick console draws on top of the chat.
                CloudChat(viewModel, requestFocusOnLaunch, onOpenHomeSidebar, onOpenSettingsSidebar, openModePicker)
                CloudQuickConsole(viewModel)
            }
        }
    }
    // Runs under every view, agent or cloud.
    PushSessionReport(viewModel, cursorConnectionViewModel, agent, mode)

    // A long press on a bound mode's row asks to unbind it (the picker closes for the confirmation).
    var unbinding by remember { mutableStateOf<String?>(null) }
    // Non-null while a mode awaits unbind confirmation; the settings view model is only obtained
    // while the dialog shows.
    unbinding?.let { unbindMode ->
        val settings: SettingsViewModel = hiltViewModel()
        val unbindBusy by settings.unbindBusy.collectAsState()
        val unbindError by settings.unbindError.collectAsState()
        UnbindConfirmDialog(
            manifest = UnbindManifests.manifest(unbindMode),
            busy = unbindBusy,
            error = unbindError,
            onConfirm = {
                settings.unbindMode(unbindMode) {
                    // The dialog closes only when the unbind reports back; the "cursor" mode also
                    // reloads its connection state.
                    unbinding = null
                    if (unbindMode == "cursor") cursorConnectionViewModel.refresh()
                }
            },
            onDismiss = {
                unbinding = null
                settings.clearUnbindError()
            },
        )
    }

    // The picker's states and view models are only collected while it is open.
    if (showModePicker) {
        val subscription by viewModel.subscriptionState.collectAsState()
        val pluginConnected by viewModel.wsManager.pluginConnected.collectAsState()
        val readOnly by viewModel.wsManager.isReadOnly.collectAsState()
        val activatedModes by viewModel.wsManager.activatedModes.collectAsState()
        val availableModes by viewModel.wsManager.availableModes.collectAsState()
        val reconnectAttempt by viewModel.reconnectAttempt.collectAsState()
        val ccViewModel: CcConnectionViewModel = hiltViewModel()
        val codexViewModel: CodexConnectionViewModel = hiltViewModel()
        val grokViewModel: GrokChatViewModel = hiltViewModel()
        val computerViewModel: ComputerViewModel = hiltViewModel()
        val ccOnline by ccViewModel.bridgeOnline.collectAsState()
        val codexOnline by codexViewModel.bridgeOnline.collectAsState()
        val cursorOnline by cursorConnectionViewModel.online.collectAsState()
        val cursorPhase by cursorConnectionViewModel.phase.collectAsState()
        val cursorUsage by cursorConnectionViewModel.usageSnapshot.collectAsState()
        val grokOnline by grokViewModel.online.collectAsState()
        val grokUsage by grokViewModel.usageSnapshot.collectAsState()
        val computerOnline by computerViewModel.online.collectAsState()
        // The "Mac" chip asks the chosen computer; in the cloud chat the agents' usage is read again.
        LaunchedEffect(Unit) {
            // Runs once each time the picker opens.
            computerViewModel.probe()
            // Usage is read again only in the cloud chat with no agent shown.
            refreshCloudUsage(agent == "none" && mode == "cloud", viewModel, grokViewModel, cursorConnectionViewModel)
        }
        // Each agent row enters its agent's view; a chat mode leaves whichever agent view is showing.
        fun enter(agentEnter: () -> Unit) {
            // Closes the picker before entering, so the sheet is gone when the agent's view takes
            // over.
            showModePicker = false
            agentEnter()
        }
        fun pick(next: String) {
            showModePicker = false
            // Every agent flag is cleared before the mode changes, so no agent view stays over the
            // chosen chat mode.
            viewModel.agentDisplayMode.run {
                claudeCode = false; codex = false; cursor = false; grok = false; computer = false
                openCode = false; kimi = false; dsh = false; setPi(false); setManaged("antigravity", false)
            }
            viewModel.selectMode(next)
        }
        // Read-only for the picker is the subscription's lock applied to the server's read-only
        // flag.
        ModePickerSheet(
            currentMode = mode,
            connectionState = connectionState,
            hasSubscription = subscription.isEntitled,
            pluginConnected = pluginConnected,
            isReadOnly = subscription.locksCloudComposer(readOnly),
            activatedModes = activatedModes,
            availableModes = availableModes,
            ccBridgeOnline = ccOnline,
            ccActive = agent == "claudecode",
            onSelectClaudeCode = { enter(ccViewModel::enter) },
            codexBridgeOnline = codexOnline,
            codexActive = agent == "codex",
            onSelectCodex = { enter(codexViewModel::enter) },
            cursorBridgeOnline = cursorOnline,
            cursorPhase = cursorPhase,
            cursorActive = agent == "cursor",
            onSelectCursor = { enter(cursorConnectionViewModel::enter) },
            grokBridgeOnline = grokOnline,
            grokActive = agent == "grokbuild",
            grokUsage = grokUsage,
            onRefreshGrokUsage = { grokViewModel.refreshUsage() },
            cursorUsage = cursorUsage,
            onRefreshCursorUsage = { cursorConnectionViewModel.refreshUsage() },
            onSelectGrok = { enter(grokViewModel::enter) },
            computerActive = agent == "computer",
            computerOnline = computerOnline,
            onSelectComputer = { enter(computerViewModel::enter) },
            onSelectCloudHarness = {
                computerViewModel.selectCloudHarness()
                pick("cloud")
            },
            onSelectMode = ::pick,
            onReconnect = { viewModel.wsManager.reconnectNow() },
            onUnbindMode = { row ->
                showModePicker = false
                unbinding = UnbindManifests.apiMode(row)
            },
            // The home drawer lists the agents to connect.
            onAddConnection = { showModePicker = false; onOpenHomeSidebar() },
            onDismiss = { showModePicker = false },
            reconnectAttempt = reconnectAttempt,
        )
    }
}

/**
 * Reports the session this view shows for push: selected, with its title saved, when it changes, and
 * visible until the view leaves it. Only the state of the source on screen is read.
 */
@Composable
private fun PushSessionReport(viewModel: ChatViewModel, cursorViewModel: CursorConnectionViewModel, agent: String, mode: String) {
    val push: PushNavigationViewModel = hiltViewModel()
    val account by push.accountState.collectAsState()
    // The source comes from agent and mode alone; the session id is added below.
    val source = PushSessionPolicy.target(agent, mode, null).source
    // A shared state holding null, read for every source not on screen, so only the shown source's
    // flow is subscribed.
    val none = remember { mutableStateOf(null) }
    // Each view model is obtained and collected only when its source is on screen.
    val ccOpen = if (source == "cc") hiltViewModel<CcConnectionViewModel>().openSession.collectAsState() else none
    val codexOpen = if (source == "codex") hiltViewModel<CodexConnectionViewModel>().openSession.collectAsState() else none
    val cursorSelected = if (source == "cursor") cursorViewModel.selected.collectAsState() else none
    val grokOpen = if (source == "grok") hiltViewModel<GrokChatViewModel>().open.collectAsState() else none
    val computer = if (source == "computer") hiltViewModel<ComputerViewModel>() else null
    val computerTitle = computer?.title?.collectAsState() ?: none
    // The computer session and its device, or null when another source is shown.
    val computerPaper = computer?.run { sessionId.collectAsState().value to sourceDeviceId.collectAsState().value }
    // Sources other than "dsh" read an empty DshState.
    val dshState = if (source == "dsh") hiltViewModel<DshViewModel>().store.state.collectAsState() else remember { mutableStateOf(DshState()) }
    // Always collected, for the default session branch and for the saved title.
    val chatSessions = viewModel.wsManager.chatSessions.collectAsState()
    val activeSessionKey = viewModel.activeSessionKey.collectAsState()
    // The session on screen and its computer, each from its source's own state.
    val (sessionId, computerId) = when (source) {
        "cc" -> ccOpen.value.let { it?.key to it?.sourceDeviceId }
        "codex" -> codexOpen.value.let { it?.key to it?.sourceDeviceId }
        "cursor" -> cursorSelected.value.let { it?.id to it?.sourceDeviceId }
        "grok" -> grokOpen.value.let { it?.key to it?.sourceDeviceId }
        "computer" -> computerPaper ?: (null to null)
        "dsh" -> dshState.value.let { it.sessionId to it.deviceId }
        else -> activeSessionKey.value to null
    }
    // The account and computer are added to the target; a missing one becomes an empty string.
    val target = PushSessionPolicy.target(agent, mode, sessionId)
        .copy(accountId = account.account.userId.orEmpty(), sourceDeviceId = computerId.orEmpty())
    // Keyed on the target, so selection and title saving run again whenever it differs; the
    // session is selected before its title is saved.
    LaunchedEffect(target) {
        selectPushSession(push, target)
        savePushTitle(push, target, source, ccOpen, codexOpen, cursorSelected, grokOpen, computerTitle, dshState, chatSessions, activeSessionKey)
    }
    // Marks the target visible; the disposable returned runs when the target changes or the view
    // leaves.
    DisposableEffect(target) {
        push.visibility.update(target)
        ChatScreenPushVisibilityDisposable(push)
    }
}

/** Codex mode: the Codex chat view with its session switcher and a folder browser for new sessions. */
@Composable
private fun CodexModeView(
    viewModel: ChatViewModel,
    onOpenHomeSidebar: () -> Unit,
    onOpenSettingsSidebar: () -> Unit,
    onModePill: () -> Unit,
) {
    val codexViewModel: CodexConnectionViewModel = hiltViewModel()
    val connectionState by viewModel.connectionState.collectAsState()
    val reconnectAttempt by viewModel.reconnectAttempt.collectAsState()
    val sessions by codexViewModel.sessions.collectAsState()
    val openSession by codexViewModel.openSession.collectAsState()
    val bridgeOnline by codexViewModel.bridgeOnline.collectAsState()
    var showSwitcher by remember { mutableStateOf(false) }
    var showFolders by remember { mutableStateOf(false) }
    // Enters once per view model, as the mode view appears.
    LaunchedEffect(codexViewModel) { codexViewModel.enter() }
    // The sidebar refresh and the retry of the work connection go straight to the view model.
    CodexChatView(
        phoneConnectionState = connectionState,
        phoneReconnectAttempt = reconnectAttempt,
        sessions = sessions,
        openSession = openSession,
        bridgeOnline = bridgeOnline,
        connectViewModel = codexViewModel,
        onNavigateToHome = onOpenHomeSidebar,
        onNavigateToSettings = onOpenSettingsSidebar,
        onModePillClick = onModePill,
        onSwitcherClick = { showSwitcher = true },
        onNewSessionClick = { showFolders = true },
        onRefresh = { codexViewModel.refreshSidebar() },
        onConnectComputer = { codexViewModel.retryWorkConnection() },
    )
    // The switcher marks the open session by key, empty when none is open; its new-session entry
    // opens the folder browser.
    if (showSwitcher) {
        CcSessionSwitcherDialog(
            sessions = sessions,
            title = "Codex",
            bridgeOnline = bridgeOnline,
            isCodex = true,
            currentKey = openSession?.key.orEmpty(),
            onPick = { session: CCSession ->
                showSwitcher = false
                codexViewModel.openSession(session)
            },
            onRename = { session, name -> codexViewModel.renameSession(session, name) },
            onNewSession = {
                showSwitcher = false
                showFolders = true
            },
            onDismiss = { showSwitcher = false },
            onRefresh = { codexViewModel.refreshSessionsAndWait() },
            workContext = codexViewModel.workContext(),
        )
    }
    // A new session starts in a folder chosen on the work computer.
    val work = codexViewModel.workContext()
    // The folder browser shows only while a work context exists.
    if (showFolders && work != null) {
        // One lister per work context.
        val lister = remember(work) { WorkDirectoryLister(codexViewModel, work) }
        // Recent folders are the sessions' cwds and a null path lists from ""; isCurrent turns
        // false once the view model's work context moves off the one captured here.
        AgentFolderBrowser(
            engine = "codex",
            recentCwds = sessions.map { it.cwd },
            listDir = { path -> lister(path.orEmpty()) },
            isCurrent = { codexViewModel.workContext() == work },
            onPick = { path ->
                showFolders = false
                codexViewModel.openNewSession(path)
            },
            onDismiss = { showFolders = false },
        )
    }
}

/**
 * Cursor mode: the Cursor home with its sessions and new-task entry, or the open session. A new
 * task opens a provisional session whose first send creates the task.
 */
@Composable
private fun CursorModeView(cursorViewModel: CursorConnectionViewModel, onModePill: () -> Unit) {
    val sessions by cursorViewModel.sessions.collectAsState()
    val phase by cursorViewModel.phase.collectAsState()
    val canCreateTask by cursorViewModel.canCreateTask.collectAsState()
    val selected by cursorViewModel.selected.collectAsState()
    val newTaskRequested by cursorViewModel.newTaskRequested.collectAsState()
    val requests by cursorViewModel.requests.collectAsState()
    val firstLoadDone by cursorViewModel.firstLoadDone.collectAsState()
    // Enters once per view model.
    LaunchedEffect(cursorViewModel) { cursorViewModel.enter() }
    // The request is consumed before the new session starts, so the flag cannot start a second
    // one.
    LaunchedEffect(newTaskRequested) {
        if (newTaskRequested) {
            cursorViewModel.consumeNewTaskRequest()
            cursorViewModel.enterNew("")
        }
    }
    // An open session replaces the whole home, and the early return skips everything below.
    if (selected != null) return CursorSessionScreen(viewModel = cursorViewModel, onBack = { cursorViewModel.showSessions() })
    // No computer bound yet: the pairing command, under the caption that leads to the mode picker. Keyed on
    // the phase and the list, so a bound computer brings the home back.
    val surface = remember(firstLoadDone, phase, sessions) { cursorViewModel.connectSurface() }
    // Until the first load ends, the home shows; after it, an install or unreachable surface shows
    // the pairing view.
    if (firstLoadDone && (surface == AgentConnectSurface.INSTALL || surface == AgentConnectSurface.UNREACHABLE)) {
        return Column(Modifier.fillMaxSize()) {
            // The title opens the mode picker.
            Text(L10n.cursorTitle, Modifier.padding(16.dp).clickable(onClick = onModePill), fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
            CursorConnectView()
        }
    }
    // A task typed on the home first enters a provisional session, then sends into it.
    CursorMobileHome(
        sessions = sessions,
        phase = phase,
        canCreateTask = canCreateTask,
        requests = requests,
        onRefresh = { cursorViewModel.forceRefreshAndWait() },
        onSelect = { cursorViewModel.select(it) },
        onNewTask = { cursorViewModel.requestNewTask() },
        onSendNewTask = { prompt, images ->
            cursorViewModel.enterNew("")
            cursorViewModel.send(prompt, images)
        },
        onModeTap = onModePill,
        onSidebarChange = MutateSidebar(cursorViewModel),
    )
}

/**
 * The quick console over the cloud chat: agent work on the selected computer, the scheduled tasks
 * and the connected apps. A work opens its conversation in that agent's view.
 */
@Composable
private fun CloudQuickConsole(viewModel: ChatViewModel) {
    val push: PushNavigationViewModel = hiltViewModel()
    val scope = rememberCoroutineScope()
    // Whether the apps list is open, kept as state so the console and the callback helper share
    // it.
    val showApps = remember { mutableStateOf(false) }
    val appsState = viewModel.connectedApps.state.collectAsState()
    // Runs on each change of the connected apps' state.
    LaunchedEffect(appsState.value) { consumeShowAfterCallback(viewModel, isCloudMode = true, appsState, showApps) }
    // Opening a work builds a push target from the work and the current account, opens it in the
    // background and reports it handled at once.
    QuickConsole(
        taskStore = viewModel.quanemexTasks,
        connectedApps = viewModel.connectedApps,
        showApps = showApps,
        onOpenWork = { work ->
            val target = PushSessionPolicy.Target(work.source, work.sessionId, push.accountState.value.account.userId.orEmpty(), work.sourceDeviceId)
            scope.launch { push.open(target) }
            true
        },
        onOpenTaskConversation = viewModel::switchToChatSession,
    )
}

/** The hosted, OpenClaw and Hermes chat: header, the message paper and the composer. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun CloudChat(
    viewModel: ChatViewModel,
    requestFocusOnLaunch: Boolean,
    onOpenHomeSidebar: () -> Unit,
    onOpenSettingsSidebar: () -> Unit,
    onModePill: () -> Unit,
) {
    // Every flow is collected here, so any change recomposes the whole chat.
    val mode by viewModel.connectionMode.collectAsState()
    val messages by viewModel.messages.collectAsState()
    val activeToolCalls by viewModel.activeToolCalls.collectAsState()
    val streamingText by viewModel.streamingText.collectAsState()
    val streamingThinking by viewModel.streamingThinking.collectAsState()
    val thinkingActive by viewModel.thinkingActive.collectAsState()
    val waitingForReply by viewModel.isWaitingForReply.collectAsState()
    val turnNotice by viewModel.turnNotice.collectAsState()
    val turnObserved by viewModel.turnObserved.collectAsState()
    val turnQueueStatus by viewModel.turnQueueStatus.collectAsState()
    val sessionKey by viewModel.activeSessionKey.collectAsState()
    val sessions by viewModel.wsManager.chatSessions.collectAsState()
    val inputDraft by viewModel.inputDraft.collectAsState()
    val quotedText by viewModel.quotedText.collectAsState()
    val pendingAttachments by viewModel.pendingAttachments.collectAsState()
    val composerError by viewModel.composerError.collectAsState()
    val queuedIds by viewModel.queuedMessageIds.collectAsState()
    val connectionState by viewModel.connectionState.collectAsState()
    val subscription by viewModel.subscriptionState.collectAsState()
    val serverReadOnly by viewModel.wsManager.isReadOnly.collectAsState()
    val models by viewModel.availableModels.collectAsState()
    val currentModelId by viewModel.currentModelId.collectAsState()
    val agents by viewModel.availableAgents.collectAsState()
    val currentAgentId by viewModel.currentAgentId.collectAsState()
    val creatingAgent by viewModel.creatingAgent.collectAsState()
    val agentCreationError by viewModel.agentCreationError.collectAsState()
    val railTiles by viewModel.railTiles.collectAsState()
    val preferredMacAgentIds by viewModel.preferredMacAgentIds.collectAsState()
    val railPhase by viewModel.railPhase.collectAsState()
    val railComputers by viewModel.railComputers.collectAsState()
    val railComputerName by viewModel.railComputerName.collectAsState()
    val additionalRailComputerIds by viewModel.additionalRailComputerIds.collectAsState()
    val canChooseCloudTargets by viewModel.canChooseCloudTargets.collectAsState()
    val railRefreshFailed by viewModel.railRefreshFailed.collectAsState()
    val firstPaperState by viewModel.firstPaperState.collectAsState()

    var showSessions by remember { mutableStateOf(false) }
    var showModels by remember { mutableStateOf(false) }
    var showAgents by remember { mutableStateOf(false) }
    // Held as MutableState objects, so the collectors below can set them.
    val showAgentCreation = remember { mutableStateOf(false) }
    val bindPrompt = remember { mutableStateOf(false) }
    val uriHandler = LocalUriHandler.current
    val scope = rememberCoroutineScope()

    // The three collectors are keyed on the view model and run for its life.
    LaunchedEffect(viewModel) { collectBillingUrls(viewModel, uriHandler) }
    LaunchedEffect(viewModel) { collectBindPrompt(viewModel, bindPrompt) }
    LaunchedEffect(viewModel) { collectAgentCreated(viewModel, showAgentCreation) }
    // Models and agents are listed again each time the socket connects.
    LaunchedEffect(connectionState) { viewModel.fetchModelsAndAgents() }

    // Each picked file is added up to MAX_ATTACHMENTS; files picked here never count as computer
    // images.
    val attachLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris: List<Uri> ->
        uris.forEach { viewModel.addAttachmentFromUri(it, ChatViewModel.MAX_ATTACHMENTS, computerImages = false) }
    }

    // The row list is rebuilt only when one of these inputs changes; queued ids stay out of it and
    // go to the rows directly.
    val items = remember(messages, activeToolCalls, streamingText, waitingForReply, streamingThinking, thinkingActive, turnNotice, turnObserved, turnQueueStatus) {
        buildRenderItems(
            messages = messages,
            activeToolCalls = activeToolCalls,
            streamingText = streamingText,
            isWaitingForReply = waitingForReply,
            streamingThinking = streamingThinking,
            thinkingActive = thinkingActive,
            turnStatusLine = turnQueueLine(turnQueueStatus),
            turnNotice = turnNotice,
            paper = true,
            turnObserved = turnObserved,
        )
    }
    val listState = rememberLazyListState()
    // The view follows the newest row, to the end of a bubble taller than the list, until the
    // reader drags away; reaching the end again or sending follows once more.
    val followTail = remember { mutableStateOf(true) }
    // Built with no-op drag and settle callbacks.
    val scrollOwnership = PaperScrollOwnership(listState, onDrag = {}, onSettled = {})
    val paperWindow = viewModel.paperWindow.collectAsState()
    // Three effects share followTail, each keyed differently: the tracker on the list state, the
    // pinned follower on the view model and the scroll action on items, so only the last restarts
    // when the rows change.
    LaunchedEffect(listState) { FollowTailTracker(scrollOwnership, listState, paperWindow, followTail)() }
    LaunchedEffect(viewModel) { PinnedToLatestFollower(viewModel, followTail)(this) }
    LaunchedEffect(items) { FollowTailScrollAction(listState, items, followTail)(this) }
    // The chat's push source, as its history fetch captures the read evidence under it.
    PushSessionPolicy.source(if (mode == "cloud") "fastclaw" else mode)?.let { PushReadPaint(it, listState, items) }
    // Reaching the top pages older history in, local rows first, then the cloud.
    LaunchedEffect(listState, sessionKey) {
        // True when the first row is visible and the list has rows; distinctUntilChanged and the
        // filter load once per arrival at the top, and a failed load is caught so the collector
        // keeps running. Keyed on the session, so a switch starts it over.
        snapshotFlow { listState.firstVisibleItemIndex == 0 && listState.layoutInfo.totalItemsCount > 0 }
            .distinctUntilChanged()
            .filter { it }
            .collect { runCatching { viewModel.loadOlderCloudHistory() } }
    }
    // Starts as an empty map and is produced again whenever the session list changes.
    val attachmentTitles by produceState(emptyMap<String, String>(), sessions, producer = ChatScreenAttachmentTitles(viewModel))
    // Named as its row in the sessions sheet names it.
    val activeSession = sessions.firstOrNull { it.key == sessionKey }
    // A blank session title falls back to the display name.
    val sessionTitle = QuanemexChatSessionPolicy.title(
        sessionKey,
        activeSession?.label,
        displayName = activeSession?.title?.ifBlank { activeSession.displayName },
        attachmentTitle = attachmentTitles[sessionKey],
    )

    Column(Modifier.fillMaxSize()) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onOpenHomeSidebar) { Icon(LucideIcons.home, contentDescription = Screen.Home.label) }
            var sessionMenu by remember { mutableStateOf(false) }
            // A tap opens the sessions sheet; a long press opens the menu below.
            Column(
                Modifier.weight(1f).combinedClickable(onClick = { showSessions = true }, onLongClick = { sessionMenu = true }),
            ) {
                // A long press offers a new session or a reset of the current one.
                DropdownMenu(expanded = sessionMenu, onDismissRequest = { sessionMenu = false }) {
                    DropdownMenuItem(text = { Text(L10n.chatNewSession) }, onClick = {
                        sessionMenu = false
                        viewModel.startNewSession()
                    })
                    DropdownMenuItem(text = { Text(if (L10n.isZh()) "重置会话" else "Reset session") }, onClick = {
                        sessionMenu = false
                        viewModel.resetCurrentSession()
                    })
                }
                Text(sessionTitle, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // The mode line under the title opens the mode picker.
                Text(
                    mode,
                    fontSize = 12.sp,
                    color = QuanemexColors.textTertiary,
                    modifier = Modifier.clickable(onClick = onModePill),
                )
            }
            IconButton(onClick = { viewModel.refreshHistory() }) { Icon(LucideIcons.RefreshCw, contentDescription = L10n.chatRefresh) }
            IconButton(onClick = onOpenSettingsSidebar) { Icon(LucideIcons.settings, contentDescription = L10n.settings) }
        }
        LazyColumn(
            state = listState,
            modifier = Modifier.weight(1f).fillMaxWidth(),
            contentPadding = androidx.compose.foundation.layout.PaddingValues(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Rows are keyed by their render key; each row is told whether the socket is
            // connected.
            items(items, key = { it.key }) { item ->
                RenderItemRow(item, viewModel, queuedIds, connectionState == com.belmevo.app.websocket.ConnectionState.CONNECTED)
            }
        }
        // A first page of cloud history that could not be read offers a retry.
        (firstPaperState as? CloudFirstPaperState.Failed)?.let { failed ->
            Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                // Each read failure reason has its own text.
                Text(
                    when (failed.reason) {
                        CloudHistoryReadFailure.NETWORK_UNAVAILABLE -> L10n.chatHistoryReadOffline
                        CloudHistoryReadFailure.NOT_RESPONDING -> L10n.chatHistoryReadNotResponding
                        CloudHistoryReadFailure.AGENT_OFFLINE -> L10n.chatHistoryReadAgentOffline
                    },
                    Modifier.weight(1f),
                    fontSize = 13.sp,
                    color = QuanemexColors.textSecondary,
                )
                TextButton(onClick = viewModel::retryCloudHistoryNow) { Text(L10n.retry) }
            }
        }
        composerError?.let { error ->
            Text(error, color = QuanemexColors.error, fontSize = 13.sp, modifier = Modifier.padding(horizontal = 16.dp))
        }
        // The same locked value drives the composer and the subscription offer.
        val readOnly = subscription.locksCloudComposer(serverReadOnly)
        // The agent label falls back to the raw id; the model pill falls back to a generic label
        // and is active only when models are listed; the commands pill opens the model sheet too;
        // attaching is allowed only below MAX_ATTACHMENTS.
        ChatInputBar(
            isProcessing = waitingForReply,
            isReadOnly = readOnly,
            text = inputDraft,
            onTextChange = viewModel::setInputDraft,
            // Cleared before the send, which moves a new session's draft to its own key: the next
            // new session starts empty. A refused send gets its text back.
            onSend = { text -> viewModel.setInputDraft(""); if (!viewModel.sendMessage(text)) viewModel.setInputDraft(text) },
            // A released dictation is sent as it is; a refused send hands the draft back to the composer.
            onVoiceSend = { text -> viewModel.setInputDraft(""); viewModel.sendMessage(text) },
            sessionKey = sessionKey,
            ringTarget = RingConversation(mode, sessionKey, ""),
            sessionTitle = sessionTitle,
            agentLabel = agents.firstOrNull { it.id == currentAgentId }?.label ?: currentAgentId,
            modelPill = ModelPillSpec(
                models.firstOrNull { it.id == currentModelId }?.label ?: L10n.chatToolbarModel,
                currentModelId,
                models.isNotEmpty(),
            ),
            onAgentPill = { showAgents = true },
            onSessionCard = { showSessions = true },
            onModelPill = { showModels = true },
            onCommandsPill = { showModels = true },
            onNewSession = { viewModel.startNewSession() },
            isFastClaw = mode == "cloud",
            macAgentTiles = railTiles,
            preferredMacAgentIds = preferredMacAgentIds,
            onToggleMacAgent = viewModel::togglePreferredMacAgent,
            agentDisplayControl = viewModel.agentDisplay,
            agentUsageDescription = viewModel::agentUsageDescription,
            railPhase = railPhase,
            railComputers = railComputers,
            railComputerName = railComputerName,
            additionalRailComputerIds = additionalRailComputerIds,
            canChooseCloudTargets = canChooseCloudTargets,
            onToggleAdditionalComputer = viewModel::toggleAdditionalRailComputer,
            railRefreshFailed = railRefreshFailed,
            onChooseRailComputer = viewModel::chooseRailComputer,
            onRetryRailComputer = viewModel::retryRailComputer,
            canAddMore = pendingAttachments.size < ChatViewModel.MAX_ATTACHMENTS,
            onAttach = { attachLauncher.launch("*/*") },
            quotedText = quotedText,
            onDismissQuote = { viewModel.setQuotedText(null) },
            pendingAttachments = pendingAttachments,
            onRemoveAttachment = viewModel::removePendingAttachment,
            onSubscribe = viewModel::subscribeTapped,
            showSubscriptionOffer = readOnly && subscription.canSubscribe,
            subscriptionPhase = subscription.phase,
            onRefreshSubscription = viewModel::refreshSubscription,
        )
    }

    // Each sheet closes itself before calling the view model.
    if (showSessions) {
        ChatSessionPickerSheet(
            sessions = sessions,
            attachmentTitles = attachmentTitles,
            activeSessionKey = sessionKey,
            onSelect = { key ->
                showSessions = false
                viewModel.switchToChatSession(key)
            },
            onNewSession = {
                showSessions = false
                viewModel.startNewSession()
            },
            onDelete = { key -> deleteSession(viewModel, key) },
            onRefresh = { viewModel.refreshChatSessionsAndWait() },
            onDismiss = { showSessions = false },
        )
    }
    if (showModels) {
        ModelPickerSheet(
            models = models,
            currentModelId = currentModelId,
            onSelect = { id ->
                showModels = false
                viewModel.switchModel(id)
            },
            onDismiss = { showModels = false },
        )
    }
    // Creating clears any earlier creation error before the creation sheet opens.
    if (showAgents) {
        AgentPickerSheet(
            agents = agents,
            currentAgentId = currentAgentId,
            onSelect = { id ->
                showAgents = false
                viewModel.switchAgent(id)
            },
            onCreateTapped = {
                showAgents = false
                viewModel.clearAgentCreationError()
                showAgentCreation.value = true
            },
            onDeleteTapped = viewModel::deleteAgent,
            onDismiss = { showAgents = false },
        )
    }
    if (showAgentCreation.value) {
        AgentCreationSheet(
            saving = creatingAgent,
            error = agentCreationError,
            onCreate = { name, personality, identity -> viewModel.createAgent(name, personality, identity) },
            onDismiss = { showAgentCreation.value = false },
        )
    }
    // The confirm button leads to the mode picker.
    if (bindPrompt.value) {
        androidx.compose.material3.AlertDialog(
            onDismissRequest = { bindPrompt.value = false },
            title = { Text(L10n.chatOrSwitchMode) },
            confirmButton = {
                TextButton(onClick = {
                    bindPrompt.value = false
                    onModePill()
                }) { Text(L10n.chatAddClaudeCode) }
            },
            dismissButton = { TextButton(onClick = { bindPrompt.value = false }) { Text(L10n.cancel) } },
        )
    }
    // The session list is asked for once the chat has the focus and its socket is up.
    LaunchedEffect(requestFocusOnLaunch, connectionState) {
        // Reruns on each change of connection state, so a reconnect asks for the list again.
        if (requestFocusOnLaunch && connectionState == com.belmevo.app.websocket.ConnectionState.CONNECTED) viewModel.refreshChatSessions()
    }
}

/** The status line a queued turn shows under the paper, or null when nothing is queued. */
private fun turnQueueLine(status: String?): String? = when (status) {
    // Any other status, null included, shows no line.
    FastClawTurnFramePolicy.QUEUED -> L10n.chatTurnQueued
    FastClawTurnFramePolicy.QUEUED_ACCOUNT_CAP -> L10n.chatTurnQueuedAccountCap
    FastClawTurnFramePolicy.UNCONFIRMED -> L10n.chatTurnUnconfirmed
    else -> null
}

/** One row of the cloud paper. */
@Composable
private fun RenderItemRow(
    item: RenderItem,
    viewModel: ChatViewModel,
    queuedIds: Set<String>,
    connected: Boolean,
) {
    // Time separators use the device's short date and time; tool activity keeps its disclosure
    // state per row through remember.
    when (item) {
        is RenderItem.Bubble -> MessageRow(item.message, viewModel, queuedIds, connected)
        is RenderItem.TimeSeparator -> Text(
            java.text.DateFormat.getDateTimeInstance(java.text.DateFormat.SHORT, java.text.DateFormat.SHORT)
                .format(java.util.Date(item.millis)),
            modifier = Modifier.fillMaxWidth(),
            textAlign = TextAlign.Center,
            fontSize = 11.sp,
            color = QuanemexColors.textTertiary,
        )
        is RenderItem.SessionBoundary -> HorizontalDivider(color = QuanemexColors.divider)
        is RenderItem.TaskCard -> Text(
            "${item.card.name} · ${item.card.stateWord} · ${item.card.timeText}",
            fontSize = 13.sp,
            color = QuanemexColors.textSecondary,
        )
        is RenderItem.Tool -> ToolCallBubble(item.info)
        is RenderItem.ToolActivity -> CloudToolActivity(item.calls, remember { CloudToolDisclosureState() })
        is RenderItem.Streaming -> MarkdownContent(item.text)
        is RenderItem.Thinking -> Text(L10n.chatStreaming, fontSize = 13.sp, color = QuanemexColors.textTertiary)
        is RenderItem.DeepThinking -> Text(item.text, fontSize = 13.sp, color = QuanemexColors.textTertiary)
        is RenderItem.TurnNotice -> Text(item.text, fontSize = 13.sp, color = QuanemexColors.textSecondary)
    }
}

/**
 * A stored message: the user's bubble with its send state and recovery actions, or the agent's
 * reply with the images it carries. Image links are renewed through the cloud when they expire.
 */
@Composable
private fun MessageRow(
    message: ChatMessage,
    viewModel: ChatViewModel,
    queuedIds: Set<String>,
    connected: Boolean,
) {
    val isOwn = message.role == "user"
    // Decoded once per attachments JSON string.
    val attachments = remember(message.attachmentsJson) { MessageAttachment.decodeList(message.attachmentsJson) }
    Column(
        Modifier.fillMaxWidth(),
        horizontalAlignment = if (isOwn) Alignment.End else Alignment.Start,
    ) {
        // Images without a url are skipped; the resolver asks the cloud to renew the link and
        // keeps the old one when renewal gives null.
        attachments.filter { it.isImage() && it.url.isNotEmpty() }.forEach { image ->
            RecoveringAgentImage(
                media = CCMedia(null, image.url, image.filename, image.mediaType, image.size),
                filename = image.filename,
                background = QuanemexColors.surface,
                resolve = { media, _ -> media.url?.let { viewModel.cloudApi.renewMediaUrl(it) ?: it } },
                retryMetadata = {},
            )
        }
        // Other files show as name and formatted size.
        attachments.filterNot { it.isImage() }.forEach { file ->
            Text("${file.filename} ${formatFileSize(file.size)}", fontSize = 12.sp, color = QuanemexColors.textSecondary)
        }
        // A message with only attachments shows no bubble; delete is offered only where the send
        // policy allows it.
        if (message.content.isNotEmpty()) {
            MessageBubble(
                raw = message.content,
                isOwn = isOwn,
                actions = MessageActions(
                    messageId = message.messageId,
                    speakableText = message.content,
                    canDelete = QuanemexSendPolicy.allowsDelete(message.sendStatus, message.neverLeftPhone),
                    onQuote = { viewModel.setQuotedText(it) },
                    onDelete = { viewModel.deleteFailedMessage(it) },
                ),
            )
        }
        // Only the user's own messages show a send state.
        if (isOwn) {
            val queued = message.messageId in queuedIds
            // The state comes from the stored status, the socket, the queue and whether the
            // message never left the phone.
            when (QuanemexSendPolicy.presentation(message.sendStatus, connected, queued, message.neverLeftPhone)) {
                // A failed send can be retried or deleted.
                QuanemexSendPresentation.FAILED -> Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(QuanemexSendPolicy.failedLabel(message.sendFailureReason), fontSize = 12.sp, color = QuanemexColors.error)
                    TextButton(onClick = { viewModel.retrySend(message) }) { Text(L10n.retry) }
                    TextButton(onClick = { viewModel.deleteFailedMessage(message.messageId) }) { Text(L10n.delete) }
                }
                QuanemexSendPresentation.QUEUED -> Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(L10n.chatSendQueued, fontSize = 12.sp, color = QuanemexColors.textTertiary)
                    TextButton(onClick = { viewModel.cancelQueuedSend(message.messageId) }) { Text(L10n.chatCancelQueued) }
                }
                // Both waiting states show the same text.
                QuanemexSendPresentation.WAITING_FOR_CONNECTION,
                QuanemexSendPresentation.WAITING_AFTER_SEND ->
                    Text(L10n.chatSendWaitingForConnection, fontSize = 12.sp, color = QuanemexColors.textTertiary)
                // Nothing shows while sending or with no state.
                QuanemexSendPresentation.SENDING,
                QuanemexSendPresentation.NONE -> Unit
            }
        }
    }
}
