/*
 * Builds the home drawer from HomeViewModel's state flows as one scrolling list above a
 * push-to-talk bar. The list's middle shows one of three bodies, picked from the agent mode. Modes
 * that map to a session engine show session rows in sections. Modes that name a computer-hosted
 * agent show that agent's entry button and session lists. All other modes show the timeline of
 * recordings and replies. Local flags set by taps, onboarding picks or view-model events open the
 * dialogs and sheets, which are drawn after the main column so they cover it.
 */
package com.belmevo.app.ui.home

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import com.belmevo.app.data.model.CCSession
import com.belmevo.app.data.model.ChatMessage
import com.belmevo.app.data.model.VoiceRecording
import com.belmevo.app.ui.cc.CcConnectionViewModel
import com.belmevo.app.ui.components.isConnectionModeVisible
import com.belmevo.app.ui.cursor.CursorConnectionViewModel
import com.belmevo.app.ui.dsh.DshViewModel
import com.belmevo.app.ui.icons.LucideIcons
import com.belmevo.app.ui.kimi.AntigravityViewModel
import com.belmevo.app.ui.kimi.KimiViewModel
import com.belmevo.app.ui.kimi.OpenCodeViewModel
import com.belmevo.app.ui.navigation.LocalDrawerVisible
import com.belmevo.app.ui.onboarding.ComputerConnectionGuide
import com.belmevo.app.ui.onboarding.ConnectYourAICard
import com.belmevo.app.ui.onboarding.ConnectionGuideHost
import com.belmevo.app.ui.onboarding.ConnectionMethodActions
import com.belmevo.app.ui.onboarding.GuideTarget
import com.belmevo.app.ui.onboarding.OnboardingPostLoginPolicy
import com.belmevo.app.ui.onboarding.QuanemexAIEntry
import com.belmevo.app.ui.pi.PiViewModel
import com.belmevo.app.ui.settings.QuanemexPlanSheet
import com.belmevo.app.ui.theme.QuanemexColors
import com.belmevo.app.util.L10n
import com.belmevo.app.voice.VoiceZone
import com.belmevo.app.ui.voice.ConvertToTextBlock
import com.belmevo.app.ui.voice.VoiceRecordingOverlay
import com.belmevo.app.ui.voice.rememberPermissionRequest
import com.belmevo.app.websocket.ConnectionState
import kotlinx.coroutines.launch
import org.json.JSONObject

/** Dark ink of the "how to connect" and hardware-banner labels. */
internal val CardDark = Color(0xFF1A1A1A)

/** Puts [text] on the system clipboard. */
internal fun Context.copyToClipboard(text: String) {
    val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    // The label is the clip's description, not its content; the new clip replaces whatever the
    // clipboard held.
    clipboard.setPrimaryClip(ClipData.newPlainText("Quanemex", text))
}

/**
 * The home drawer: token usage and the spoken summary of the current session, the connection
 * mode, the sessions of the agent shown in chat, the timeline of recordings and replies, and
 * push-to-talk.
 */
@Composable
fun HomeScreen(
    viewModel: HomeViewModel,
    cursorConnectionViewModel: CursorConnectionViewModel,
    onCloseSidebar: () -> Unit,
    onOpenRemoteControl: () -> Unit = {},
) {
    // The collected value is thrown away. Reading it subscribes this composable, so a language
    // change recomposes it and every L10n string below is read again.
    L10n.languageFlow.collectAsState()
    val context = LocalContext.current
    val haptics = LocalHapticFeedback.current
    val scope = rememberCoroutineScope()
    // One State object whose value follows the drawer's visibility. The collectors started once
    // below read it to learn whether the drawer shows at that moment, not when they were launched.
    val visibleNow = rememberUpdatedState(LocalDrawerVisible.current)
    // Kept as a MutableState object rather than a delegate because the bind-prompt collector is
    // handed the object itself.
    val showBindPrompt = remember { mutableStateOf(false) }
    // Passed on as State, not unwrapped, so the row builders read the playing id themselves when
    // they draw.
    val playingRecordingId = viewModel.playingRecordingId.collectAsState()
    val timeline by viewModel.timeline.collectAsState()
    val agentMode by viewModel.homeAgentMode.collectAsState()
    val currentKey by viewModel.currentAgentKey.collectAsState()
    val agentSessions by viewModel.agentSessions.collectAsState()
    val grokSessions by viewModel.grokSessions.collectAsState()
    val cursorSessions by viewModel.cursorSessions.collectAsState()
    val agentVoices by viewModel.agentVoices.collectAsState()
    val connectionMode by viewModel.connectionMode.collectAsState()
    val connectionState by viewModel.connectionState.collectAsState()
    val activatedModes by viewModel.activatedModes.collectAsState()
    val unread by viewModel.crossModeUnreadCounts.collectAsState()
    val usagePercent by viewModel.tokenUsagePercent.collectAsState()
    val usageReset by viewModel.tokenRefreshLabel.collectAsState()
    val speaking by viewModel.isPlaySpeaking.collectAsState()
    val playLoading by viewModel.isInteractiveLoading.collectAsState()
    val recording by viewModel.voiceIsRecording.collectAsState()
    val refreshing by viewModel.isRefreshing.collectAsState()
    val purchaseBanner by viewModel.shouldShowPurchaseBanner.collectAsState()
    val pendingSheet by viewModel.pendingOnboardingSheet.collectAsState()
    val subscription by viewModel.subscriptionState.collectAsState()
    val ringOffline by viewModel.ringOffline.collectAsState()
    val ringLost by viewModel.ringLostCount.collectAsState()
    // The zone the current press has slid into, set by the gesture handler; SEND until the finger
    // moves.
    var zone by remember { mutableStateOf(VoiceZone.SEND) }
    var guide by remember { mutableStateOf<GuideTarget?>(null) }
    var showPlan by remember { mutableStateOf(false) }
    var showComputerGuide by remember { mutableStateOf(false) }
    var renaming by remember { mutableStateOf<CCSession?>(null) }
    // Saveable, so dismissing the hardware banner survives activity recreation.
    var bannerDismissed by rememberSaveable { mutableStateOf(false) }
    // Both are null for modes outside their own sets. Their mode sets do not overlap, so at most
    // one of engine and managed is non-null.
    val engine = homeSessionEngine(agentMode)
    val managed = managedSessions(agentMode, onCloseSidebar)
    // A press without microphone access asks for it; the next press then records.
    val microphone = rememberPermissionRequest(Manifest.permission.RECORD_AUDIO)
    // The handler is rebuilt only when the view model or haptics change. It is also the
    // pointerInput key below, so a rebuild restarts gesture detection on the talk bar.
    val talkHandler = remember(viewModel, haptics) {
        VoiceBarGestureHandler(
            onTalkStart = { if (microphone.whenGranted()) viewModel.onTalkPressStart() },
            onZoneChanged = { zone = it },
            haptics = haptics,
            onTalkEnd = { cancel, text -> viewModel.onTalkPressEnd(cancel, text) },
        )
    }
    // Any state other than CONNECTED counts as offline. That shows Reconnect and is passed to the
    // section policy.
    val offline = connectionState != ConnectionState.CONNECTED

    // Claude Code presence is kept fresh while its sessions are listed here.
    if (engine == "cc") {
        // Obtained only while the engine is "cc". When the mode moves away, this block leaves
        // composition and the DisposableEffect below is disposed.
        val ccViewModel: CcConnectionViewModel = hiltViewModel()
        // A fresh identity object that stands for this screen in the presence bookkeeping; it is
        // kept for as long as this block stays composed.
        val presenceOwner = remember { Any() }
        DisposableEffect(ccViewModel) {
            // Starts observing on entry. The returned ObservePresenceDisposable is run by
            // DisposableEffect when the block leaves composition or the view model changes.
            ccViewModel.observePresence(presenceOwner, true)
            ObservePresenceDisposable(ccViewModel, presenceOwner)
        }
    }
    // Runs once per view model. The usage fetch comes first, then the pending onboarding is
    // consumed with onCloseSidebar, so that step can move the user to chat.
    LaunchedEffect(viewModel) {
        viewModel.refreshUsage()
        viewModel.consumeOnboardingPending(onOpenChat = onCloseSidebar)
    }
    // Each collection lives as long as this screen is composed and stops when it leaves.
    LaunchedEffect(viewModel) { viewModel.audioFailures.collect(HomeAudioFailedCollector(context)) }
    LaunchedEffect(viewModel) { viewModel.retryNotices.collect(HomeAudioErrorCollector(context)) }
    // The voice-notice and bind-prompt collectors get visibleNow, so they can check whether the
    // drawer shows when an event arrives.
    LaunchedEffect(viewModel) { viewModel.voiceNotices.collect(HomeVoiceNoticeCollector(context, visibleNow)) }
    LaunchedEffect(viewModel) { viewModel.showBindPrompt.collect(HomeVisibilityCollector(visibleNow, showBindPrompt)) }
    // The sheet the onboarding pick asked for opens once.
    LaunchedEffect(pendingSheet) {
        // Null or any unknown value returns early without clearing, so only the three known values
        // are consumed. For example, "plan" sets showPlan and is then cleared. The cleared value
        // restarts this effect, which now takes the else branch.
        when (pendingSheet) {
            "openclaw" -> guide = GuideTarget.MY_OPENCLAW
            "hermes" -> guide = GuideTarget.HERMES
            "plan" -> showPlan = true
            else -> return@LaunchedEffect
        }
        // Clearing marks the request as consumed, so composing this screen again does not reopen
        // the sheet.
        viewModel.clearPendingOnboardingSheet()
    }

    // Rebuilt on each composition; only ConnectYourAICard uses it.
    val connectActions = ConnectionMethodActions(
        onQuanemexAI = {
            when (OnboardingPostLoginPolicy.quanemexAIEntry(subscription.isEntitled)) {
                QuanemexAIEntry.SELECT_CLOUD -> viewModel.selectMode("cloud")
                QuanemexAIEntry.OPEN_PLAN -> showPlan = true
            }
        },
        onMyOpenClaw = { guide = GuideTarget.MY_OPENCLAW },
        onMyHermes = { guide = GuideTarget.HERMES },
        onClaudeCode = { viewModel.requestClaudeCode(); onCloseSidebar() },
        onCodex = { viewModel.requestCodex(); onCloseSidebar() },
        onGrok = { viewModel.requestGrok(); onCloseSidebar() },
        onCursor = { viewModel.requestCursor(); onCloseSidebar() },
    )

    // The list takes the remaining height with weight 1, which keeps the talk bar pinned below it.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(QuanemexColors.background)
            .statusBarsPadding(),
    ) {
        // Header: brand, the spoken summary of the current session, close.
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            ComposableSingletonsHomeScreen.framedBrandChip()
            Spacer(Modifier.weight(1f))
            // One button both plays and stops. Each tap goes to requestInteractive, while the icon
            // and label follow the speaking and loading flags.
            TextButton(onClick = viewModel::requestInteractive, modifier = Modifier.testTag("home-play")) {
                if (playLoading) {
                    CircularProgressIndicator(Modifier.size(14.dp), strokeWidth = 2.dp)
                } else {
                    Icon(if (speaking) LucideIcons.square else LucideIcons.play, contentDescription = null, modifier = Modifier.size(14.dp))
                }
                Spacer(Modifier.width(6.dp))
                // Loading also reads as Stop, so a tap during loading is offered as a stop.
                Text(if (speaking || playLoading) L10n.stop else L10n.play)
            }
            IconButton(onClick = onCloseSidebar) {
                // The content description is chosen directly by language: the Chinese text when
                // L10n.isZh is true, English otherwise.
                Icon(LucideIcons.X, contentDescription = if (L10n.isZh()) "关闭" else "Close", tint = QuanemexColors.textSecondary)
            }
        }

        val listState = rememberLazyListState()
        // The usage arrives after the first layout and goes in above the first row: a list still at
        // its top moves up to show it, rather than keeping to the row it showed first.
        remember(usagePercent != null) {
            // Runs during composition, each time usagePercent switches between null and non-null.
            // It acts only when the list sits exactly at its top (index 0, offset 0), so a list
            // the user has scrolled keeps its place. requestScrollToItem(0) re-anchors on the new
            // first item, the usage row.
            if (usagePercent != null && listState.firstVisibleItemIndex == 0 && listState.firstVisibleItemScrollOffset == 0) listState.requestScrollToItem(0)
        }
        // Keys must be unique across the whole list, or Compose throws. Fixed rows use literal
        // keys, and repeated rows use prefixed or id-based keys.
        LazyColumn(state = listState, modifier = Modifier.weight(1f).fillMaxWidth()) {
            // 5-hour token usage.
            usagePercent?.let { percent ->
                item(key = "usage") {
                    // The reset label is added after a dot only when present. For example, 42 with
                    // label "2h" gives the usage text, then "42%", then " · 2h"; with no label the
                    // text ends at "42%".
                    Text(
                        "${L10n.tokenUsage} $percent%" + (usageReset?.let { " · $it" } ?: ""),
                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp).testTag("home-usage"),
                        color = QuanemexColors.textSecondary,
                        fontSize = 12.sp,
                    )
                }
            }
            // Remote control of the account's computers.
            item(key = "remote") {
                Text(
                    L10n.remoteControl,
                    color = QuanemexColors.textPrimary,
                    fontSize = 13.sp,
                    modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp).clip(RoundedCornerShape(8.dp))
                        .background(QuanemexColors.surface).clickable { onOpenRemoteControl() }.padding(horizontal = 10.dp, vertical = 6.dp),
                )
            }
            // Connection mode: the cloud and each activated relay, with their unread counts.
            item(key = "modes") {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Chips keep the fixed order cloud, myopenclaw, myhermes.
                    // isConnectionModeVisible drops any the activated modes do not allow.
                    listOf("cloud", "myopenclaw", "myhermes").filter { isConnectionModeVisible(it, activatedModes) }.forEach { mode ->
                        val selected = mode == connectionMode
                        // A mode missing from the unread map counts as 0 and shows no count
                        // suffix.
                        val count = unread[mode] ?: 0
                        Text(
                            homeModeName(mode) + if (count > 0) " · $count" else "",
                            color = if (selected) QuanemexColors.accent else QuanemexColors.textSecondary,
                            fontSize = 13.sp,
                            modifier = Modifier
                                .clip(RoundedCornerShape(8.dp))
                                .background(QuanemexColors.surface)
                                .clickable {
                                    // Marking read comes first. Tapping the selected mode only
                                    // clears its count and does not select it again.
                                    if (count > 0) viewModel.markCrossModeRead(mode)
                                    if (!selected) viewModel.selectMode(mode)
                                }
                                .padding(horizontal = 10.dp, vertical = 6.dp),
                        )
                    }
                    Spacer(Modifier.weight(1f))
                    // Reconnect appears only while offline.
                    if (offline) {
                        TextButton(onClick = viewModel::reconnect) { Text(L10n.reconnect, fontSize = 12.sp) }
                    }
                }
            }
            // The connect card shows only when no mode is activated and there is no entitlement.
            if (activatedModes.isEmpty() && !subscription.isEntitled) {
                item(key = "connect") {
                    Column(Modifier.padding(16.dp)) {
                        ConnectYourAICard(connectActions, mayOfferSubscription = subscription.canSubscribe)
                        // The Box makes the whole how-to-connect row tappable; the tap opens the
                        // computer guide.
                        Box(Modifier.clickable { showComputerGuide = true }) { ComposableSingletonsHomeScreen.howToConnectRow() }
                    }
                }
            }
            if (purchaseBanner && !bannerDismissed) {
                item(key = "hardware") { HardwareBanner(onHaveOne = { bannerDismissed = true }, context = context) }
            }
            // The ring block appears when there are offline entries or a nonzero lost count, and
            // each part shows only for its own case.
            if (ringOffline.isNotEmpty() || ringLost > 0) {
                item(key = "ring") {
                    Column(Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
                        if (ringOffline.isNotEmpty()) Text(L10n.ringOfflineEntry(ringOffline.size), fontSize = 13.sp)
                        ringOffline.forEach { entry ->
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                // Whole seconds, rounded down: 2500 ms shows "2s", and anything
                                // under 1000 ms shows "0s".
                                Text("${entry.durationMs / 1000}s", modifier = Modifier.weight(1f), fontSize = 12.sp)
                                // Send and Delete are both disabled while the entry is being
                                // deleted, so neither can act on it twice.
                                TextButton(onClick = { viewModel.sendRingOffline(entry.id) }, enabled = !entry.deleting) { Text(L10n.ringSend) }
                                TextButton(onClick = { viewModel.deleteRingOffline(entry.id) }, enabled = !entry.deleting) { Text(L10n.ringDelete) }
                            }
                        }
                        if (ringLost > 0) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Text(L10n.ringLost(ringLost), modifier = Modifier.weight(1f), fontSize = 12.sp)
                                // The lost-count row stays until ringLost is 0 again.
                                TextButton(onClick = viewModel::acknowledgeRingLoss, content = ComposableSingletonsHomeScreen.deviceDoneText)
                            }
                        }
                    }
                }
            }

            // The engine branch is checked first. Since engine and managed never both apply, the
            // order only matters for readability.
            if (engine != null) {
                // The current-card lookup gets the nullable key, while the section policy gets it
                // with null turned into an empty string.
                agentSessionItems(
                    engine = engine,
                    cards = agentSessions,
                    currentKey = currentKey,
                    sections = HomeInboxOthersPolicy.sections(engine, agentSessions, currentKey.orEmpty(), offline, grokSessions, cursorSessions),
                    refreshing = refreshing,
                    onRefresh = viewModel::pullToRefresh,
                    onOpen = { session ->
                        if (engine == "cursor") cursorConnectionViewModel.openSessionId(session.key)
                        else viewModel.openAgentSession(session.key)
                        onCloseSidebar()
                    },
                    onRename = { session -> if (engine == "cc" || engine == "codex") renaming = session },
                )
                // The agent's voice recordings follow the sessions, after a spacer row.
                if (agentVoices.isNotEmpty()) {
                    item(key = "voices-gap", content = ComposableSingletonsHomeScreen.itemSpacer10)
                    // Each recording is keyed by its id. Ids must not repeat or equal any fixed
                    // key in this list.
                    items(
                        count = agentVoices.size,
                        key = ItemsKeyLookup({ it.id }, agentVoices),
                        itemContent = HomeScreenRecordingItem20(agentVoices, viewModel, context, playingRecordingId),
                    )
                }
            } else if (managed != null) {
                item(key = "managed", content = ComposableSingletonsHomeScreen.itemSpacer8)
                item(key = "managed-enter") { TextButton(onClick = managed.onEnter, modifier = Modifier.padding(horizontal = 8.dp), content = managed.label) }
                // Keys combine the list index with the row index, so the same row position in two
                // lists stays distinct. For example, row 3 of list 0 is "m0:3" and row 3 of list 1
                // is "m1:3". The keys follow position, not the session.
                managed.lists.forEachIndexed { index, list ->
                    items(count = list.sessions.size, key = { "m$index:$it" }, itemContent = list.row)
                }
            } else {
                // The timeline of recordings and text replies.
                if (timeline.isEmpty()) {
                    item(key = "empty", content = ComposableSingletonsHomeScreen.noRecentActivityBox)
                } else {
                    // Each entry is keyed by its own key. The row builder is called through a
                    // lambda that passes it the item scope and index.
                    items(
                        count = timeline.size,
                        key = ItemsKeyLookup({ it.key }, timeline),
                        itemContent = HomeTimelineItemsContent(timeline, viewModel, context, playingRecordingId).let { row -> { row(this, it) } },
                    )
                }
            }
            // A bottom spacer so the last row does not sit against the talk bar.
            item(key = "bottom", content = ComposableSingletonsHomeScreen.itemSpacer16)
        }

        // Push-to-talk: hold to record, slide up to convert to text or further to cancel.
        Box(Modifier.fillMaxWidth().padding(12.dp)) {
            Column {
                // Shown above the bar only while recording, and highlighted when the finger is in
                // the CONVERT zone.
                ConvertToTextBlock(visible = recording, active = zone == VoiceZone.CONVERT)
                // pointerInput is keyed on the handler and also uses it as the event handler, so a
                // new handler restarts the gesture detection.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(52.dp)
                        .clip(RoundedCornerShape(26.dp))
                        .background(if (recording) QuanemexColors.accent else QuanemexColors.surface)
                        .testTag("home-talk")
                        .pointerInput(talkHandler, talkHandler),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        if (recording) L10n.voiceReleaseToSend else L10n.holdToTalk,
                        color = if (recording) Color.White else QuanemexColors.textPrimary,
                    )
                }
            }
        }
    }
    // Drawn after the main column and at full size, so while recording it covers the whole drawer.
    VoiceRecordingOverlay(visible = recording, zone = zone, modifier = Modifier.fillMaxSize())

    // Every way out clears the flag. Only the confirm button also closes the drawer.
    if (showBindPrompt.value) {
        AlertDialog(
            onDismissRequest = { showBindPrompt.value = false },
            title = ComposableSingletonsHomeScreen.bindPromptTitleText,
            text = ComposableSingletonsHomeScreen.bindPromptMessageText,
            // The switcher sits at the top of the chat.
            confirmButton = {
                TextButton(onClick = { showBindPrompt.value = false; onCloseSidebar() }, content = ComposableSingletonsHomeScreen.bindPromptGoSwitchText)
            },
            dismissButton = {
                TextButton(onClick = { showBindPrompt.value = false }, content = ComposableSingletonsHomeScreen.bindPromptCancelText)
            },
        )
    }
    // The title state is keyed by session key. Opening the dialog for another session starts from
    // that session's name instead of the last edit.
    renaming?.let { session ->
        var title by remember(session.key) { mutableStateOf(session.displayName) }
        AlertDialog(
            onDismissRequest = { renaming = null },
            text = { TextField(value = title, onValueChange = { title = it }, singleLine = true, modifier = Modifier.testTag("home-rename")) },
            confirmButton = {
                TextButton(
                    onClick = {
                        renaming = null
                        scope.launch { viewModel.renameAgentSession(engine ?: return@launch, session, title.trim()) }
                    },
                    enabled = title.isNotBlank(),
                ) { Text(L10n.ok) }
            },
            dismissButton = { TextButton(onClick = { renaming = null }) { Text(L10n.cancel) } },
        )
    }
    // Dismissing clears the target; a mode switch from inside the guide goes straight to
    // selectMode.
    guide?.let { target ->
        ConnectionGuideHost(target = target, onDismiss = { guide = null }, onSwitchMode = viewModel::selectMode)
    }
    if (showPlan) {
        QuanemexPlanSheet(
            onSubscribed = { showPlan = false; viewModel.selectMode("cloud") },
            onDismiss = { showPlan = false },
        )
    }
    if (showComputerGuide) ComputerConnectionGuide(onDismiss = { showComputerGuide = false })
}

/** Session-list engine of the agent shown in chat, as the view model keys it. */
private fun homeSessionEngine(mode: String): String? = when (mode) {
    "grokbuild" -> "grokbuild"
    "cursor" -> "cursor"
    "codex" -> "codex"
    "claudecode" -> "cc"
    else -> null
}

/**
 * Every mode other than the two relays, including "cloud", is labelled with modeQuanemexAI.
 */
private fun homeModeName(mode: String): String = when (mode) {
    "myopenclaw" -> L10n.modeMyOpenClaw
    "myhermes" -> L10n.modeMyHermes
    else -> L10n.modeQuanemexAI
}

/** The current session first, then the others grouped by folder, and a refresh. */
@OptIn(ExperimentalFoundationApi::class)
private fun LazyListScope.agentSessionItems(
    engine: String,
    cards: List<CCSession>,
    currentKey: String?,
    sections: List<HomeInboxSection>,
    refreshing: Boolean,
    onRefresh: () -> Unit,
    onOpen: (CCSession) -> Unit,
    onRename: (CCSession) -> Unit,
) {
    // While refreshing, a spinner takes the place of the refresh button.
    item(key = "sessions-title") {
        Row(Modifier.padding(horizontal = 16.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(L10n.homeSessionsTitle, color = QuanemexColors.textTertiary, fontSize = 11.sp, modifier = Modifier.weight(1f))
            if (refreshing) CircularProgressIndicator(Modifier.size(14.dp), strokeWidth = 2.dp)
            else TextButton(onClick = onRefresh, content = ComposableSingletonsHomeScreen.refreshButtonText)
        }
    }
    // The current session appears first only when a card with that key exists; with a null or
    // unmatched key there is no current row.
    cards.firstOrNull { it.key == currentKey }?.let { current ->
        item(key = "current") {
            Column {
                ComposableSingletonsHomeScreen.currentSessionLabel()
                SessionRow(current, onOpen, onRename)
            }
        }
    }
    sections.forEachIndexed { index, section ->
        item(key = "section-$index") {
            Text(section.title, color = QuanemexColors.textTertiary, fontSize = 11.sp, modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp))
        }
        items(
            count = section.sessions.size,
            key = IndexedItemsKeyLookup({ i, s -> "s$index:$i:${s.key}" }, section.sessions),
        ) { i -> SessionRow(section.sessions[i], onOpen, onRename) }
    }
}

@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun SessionRow(session: CCSession, onOpen: (CCSession) -> Unit, onRename: (CCSession) -> Unit) {
    // A tap opens the session and a long press asks to rename it; the caller decides whether
    // renaming applies.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .combinedClickable(onClick = { onOpen(session) }, onLongClick = { onRename(session) })
            .padding(horizontal = 16.dp, vertical = 8.dp),
    ) {
        // A blank display name falls back to the session key.
        Text(session.displayName.ifBlank { session.key }, color = QuanemexColors.textPrimary, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Text(session.cwd, color = QuanemexColors.textTertiary, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/**
 * The session rows of a computer-hosted agent, each drawn by [row] for its index. A row class is
 * called through its own invoke, wrapped in a lambda: the class has no composable lambda's bridge.
 */
private class ManagedSessionList(
    val sessions: List<JSONObject>,
    val row: @Composable (LazyItemScope, Int) -> Unit,
)

/** The entry button and session lists of the computer-hosted agent shown in chat. */
private class ManagedSessions(
    val label: @Composable RowScope.() -> Unit,
    val onEnter: () -> Unit,
    val lists: List<ManagedSessionList>,
)

/** Pi, DeepSeek Harness, Kimi Code (its app sessions and the computer's own Kimi servers), OpenCode, Antigravity. */
@Composable
private fun managedSessions(mode: String, onNavigateToChat: () -> Unit): ManagedSessions? = when (mode) {
    "pi" -> {
        // Each branch gets its own mode's view model, so only the model for the current mode is
        // requested.
        val model: PiViewModel = hiltViewModel()
        val state by model.store.state.collectAsState()
        // The entry button enters the store before it moves to chat.
        ManagedSessions(ComposableSingletonsHomeScreen.piButtonText, { model.store.enter(); onNavigateToChat() },
            listOf(ManagedSessionList(state.sessions, PiChatButtonItem(state.sessions, model, onNavigateToChat).let { row -> { s, i -> row(s, i) } })))
    }
    "dsh" -> {
        val model: DshViewModel = hiltViewModel()
        // The DeepSeek branch hands its row builder both a snapshot of the sessions and the State
        // itself.
        val state = model.store.state.collectAsState()
        val sessions = state.value.sessions
        ManagedSessions(ComposableSingletonsHomeScreen.deepSeekButtonText, { model.store.enter(); onNavigateToChat() },
            listOf(ManagedSessionList(sessions, HomeScreenDshItem16(sessions, model, onNavigateToChat, state))))
    }
    "kimi" -> {
        val model: KimiViewModel = hiltViewModel()
        val state by model.store.state.collectAsState()
        val kap = state.kapSources.map { source ->
            val sessions = source.optJSONArray("sessions")?.let { a -> List(a.length()) { a.getJSONObject(it) } }.orEmpty()
            ManagedSessionList(sessions, SessionButton(sessions, model, source, onNavigateToChat).let { row -> { s, i -> row(s, i) } })
        }
        // The app's own sessions come first, so list index 0 in the "m" keys is always the app
        // list, followed by one list per source.
        ManagedSessions(ComposableSingletonsHomeScreen.kimiCodeButtonText, { model.store.enter(); onNavigateToChat() },
            listOf(ManagedSessionList(state.sessions, HomeScreenKimiItem24(state.sessions, model, onNavigateToChat))) + kap)
    }
    "opencode" -> {
        val model: OpenCodeViewModel = hiltViewModel()
        val state by model.store.state.collectAsState()
        ManagedSessions(ComposableSingletonsHomeScreen.openCodeButtonText, { model.store.enter(); onNavigateToChat() },
            listOf(ManagedSessionList(state.sessions, OpenCodeChatButtonItem(state.sessions, model, onNavigateToChat).let { row -> { s, i -> row(s, i) } })))
    }
    "antigravity" -> {
        val model: AntigravityViewModel = hiltViewModel()
        val state by model.store.state.collectAsState()
        ManagedSessions(ComposableSingletonsHomeScreen.antigravityButtonText, { model.store.enter(); onNavigateToChat() },
            listOf(ManagedSessionList(state.sessions, SessionButtonItem(state.sessions, model, onNavigateToChat).let { row -> { s, i -> row(s, i) } })))
    }
    else -> null
}

@Composable
private fun HardwareBanner(onHaveOne: () -> Unit, context: Context) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(QuanemexColors.surface)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(L10n.hardwareBannerGen, color = QuanemexColors.textTertiary, fontSize = 10.sp)
        Text(L10n.hardwareBannerTitle, color = CardDark, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Box(Modifier.clip(RoundedCornerShape(18.dp)).clickable(onClick = onHaveOne)) {
                ComposableSingletonsHomeScreen.hardwareBannerIHaveOneText()
            }
            Box(
                Modifier
                    .clip(RoundedCornerShape(18.dp))
                    .background(CardDark)
                    .clickable { runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example"))) } },
            ) { ComposableSingletonsHomeScreen.hardwareBannerBuyNowRow() }
        }
    }
}

/**
 * One recording of the timeline: its transcript with the AI reply it got, and its actions (play,
 * re-transcribe, copy, delete, and retry when the send failed).
 */
@Composable
internal fun VoiceRecordingRow(
    recording: VoiceRecording,
    aiReply: ChatMessage?,
    isPlaying: Boolean,
    onPlay: () -> Unit,
    onRetranscribe: () -> Unit,
    onCopy: () -> Unit,
    onDelete: () -> Unit,
    onRetrySend: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(QuanemexColors.surface)
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onPlay, modifier = Modifier.size(28.dp).testTag("voice-play")) {
                // While playing, the icon turns to pause; the same onPlay handles both.
                Icon(if (isPlaying) LucideIcons.pause else LucideIcons.play, contentDescription = L10n.play, modifier = Modifier.size(14.dp))
            }
            Spacer(Modifier.width(8.dp))
            Text(
                when {
                    recording.isTranscribing -> L10n.transcribing
                    recording.transcript.isNotBlank() -> recording.transcript
                    else -> recording.transcriptionError ?: L10n.voiceNoSpeech
                },
                color = QuanemexColors.textPrimary,
                fontSize = 14.sp,
                modifier = Modifier.weight(1f),
            )
        }
        // The reply is cut to four lines.
        aiReply?.let { Text(it.content, color = QuanemexColors.textSecondary, fontSize = 13.sp, maxLines = 4, overflow = TextOverflow.Ellipsis) }
        Row(verticalAlignment = Alignment.CenterVertically) {
            // "failed" offers a retry and "sent" shows a label; any other status shows nothing.
            when (recording.sendStatus) {
                "failed" -> TextButton(onClick = onRetrySend) { Text(L10n.ccVoiceRetry, color = QuanemexColors.error, fontSize = 11.sp) }
                "sent" -> Text(L10n.historySent, color = QuanemexColors.textTertiary, fontSize = 11.sp)
            }
            Spacer(Modifier.weight(1f))
            // Re-transcribing is disabled while a transcription is running, and copying is
            // disabled while there is no transcript.
            TextButton(onClick = onRetranscribe, enabled = !recording.isTranscribing) { Text(L10n.retry, fontSize = 11.sp) }
            TextButton(onClick = onCopy, enabled = recording.transcript.isNotBlank()) { Text(L10n.copy, fontSize = 11.sp) }
            TextButton(onClick = onDelete) { Text(L10n.delete, fontSize = 11.sp) }
        }
    }
}

/** A text question with its reply; a user message that failed to send offers a retry. */
@Composable
internal fun HistoryCard(pair: HistoryPair, onRetry: (ChatMessage) -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(QuanemexColors.surface)
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        pair.user?.let { user ->
            Text(user.content, color = QuanemexColors.textPrimary, fontSize = 14.sp)
            // A null status adds no line. A tappable status is shown as not sent, in the error
            // colour, and retries that user message; any other status reads as sent.
            historyRowStatus(user.role, user.sendStatus)?.let { status ->
                Text(
                    if (status.tappable) L10n.historyNotSent else L10n.historySent,
                    color = if (status.tappable) QuanemexColors.error else QuanemexColors.textTertiary,
                    fontSize = 11.sp,
                    modifier = if (status.tappable) Modifier.clickable { onRetry(user) } else Modifier,
                )
            }
        }
        // The reply, if any, shows in full with no line limit.
        pair.ai?.let { Text(it.content, color = QuanemexColors.textSecondary, fontSize = 13.sp) }
    }
}
