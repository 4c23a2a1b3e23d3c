/*
 * Builds the Compose screens for browsing and opening Claude Code sessions: a session list grouped
 * by project, a folder browser for starting a new session, transcript views and a rename dialog.
 * ClaudeCodeScreen holds its navigation state in remembered values. It replaces the list with a
 * hosted session screen as soon as a session key and working folder are set, whether from a tapped
 * row, a picked folder (key "new") or a request from the connection view model. The folder browser
 * keeps its listing in remembered states that folderBrowserNavigate fills first from a per-path
 * cache and then from an asynchronous listDir call. A file-level token lets only the latest
 * request change what is shown. Rows, transcript entries, bubbles and tagged blocks only render
 * the values they are given.
 */
package com.belmevo.app.ui.cc

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.hilt.navigation.compose.hiltViewModel
import com.belmevo.app.data.model.CCSession
import com.belmevo.app.ui.theme.QuanemexColors
import com.belmevo.app.util.L10n
import java.util.UUID
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belmevo.app.data.remote.QuanemexCloudAPI
import kotlinx.coroutines.CoroutineScope
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Folder
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.widthIn
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import com.belmevo.app.data.model.CCEntry
import androidx.compose.material3.IconButton
import androidx.compose.runtime.State
import androidx.compose.material3.AlertDialog
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.material3.TextButton
import kotlinx.coroutines.launch
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet

/**
 * Reads the view model's flows as Compose state and keeps the screen's navigation in remembered
 * values. While a session is hosted, the early return below means the list, the folder browser and
 * the rename dialog are not composed at all.
 */
@Composable
fun ClaudeCodeScreen(
    onDismiss: () -> Unit,
    viewModel: ClaudeCodeViewModel = hiltViewModel(),
) {
    // Observe the language flow so the screen recomposes when the language changes.
    L10n.languageFlow.collectAsState()
    val sessions = viewModel.sessions.collectAsState()
    val bridgeOnline = viewModel.bridgeOnline.collectAsState()
    val cloudPresence = viewModel.cloudPresence.collectAsState()
    val loading = viewModel.loading.collectAsState()
    // Holds the hosted session's key and working folder; null shows the list. Sessions started
    // from a picked folder use the key "new".
    var composerhosted by remember { mutableStateOf<Pair<String, String>?>(null) }
    // Holds the folder text handed to the hosted screen. It is set from a tapped row through
    // onSessionCwd, from a picked folder or from a connection request, and each of these paths
    // sets it before composerhosted.
    var cwdText by remember { mutableStateOf("") }
    var actionSession by remember { mutableStateOf<CCSession?>(null) }
    var showFolders by remember { mutableStateOf(false) }
    // Holds the long-pressed session whose rename dialog is open. It is cleared when the dialog is
    // dismissed or when any session is entered.
    var selectedSession by remember { mutableStateOf<CCSession?>(null) }

    // Gives this screen instance its own object identity. Both observePresence calls receive the
    // same object, so the stop call on dispose matches the start call made by this instance.
    val presenceEpoch = remember { Any() }
    // The effect is keyed on the view model, so if the instance changes, onDispose runs for the
    // old one before the effect starts again for the new one.
    DisposableEffect(viewModel) {
        viewModel.observePresence(presenceEpoch, true)
        onDispose { viewModel.observePresence(presenceEpoch, false) }
    }

    // The session the connection opens for a request (a push's link, the focus hint's Switch)
    // shows as a tapped row does, and a tapped row opens there too; leaving it closes it there, so the
    // same request can come again.
    val connection: CcConnectionViewModel = hiltViewModel()
    val requested by connection.openSession.collectAsState()
    // Keyed on the request's key, so a request with a new key runs this again while recomposition
    // with the same key does not. A null request leaves the current state untouched.
    LaunchedEffect(requested?.key) {
        requested?.let {
            cwdText = it.cwd
            composerhosted = it.key to it.cwd
        }
    }

    // When a session is hosted it takes the whole screen, and nothing after the return is composed
    // in that pass.
    if (composerhosted != null) {
        val (si, cwd) = composerhosted!!
        CCSessionScreen(
            si,
            cwd,
            cwdText,
            {
                composerhosted = null
                connection._openSession.value = null
                // Asks the view model to refresh once the user is back on the list.
                viewModel.refresh()
            },
        )
        return
    }

    Surface(modifier = Modifier.fillMaxSize(), color = QuanemexColors.background) {
        // A tap clears any pending rename target and hosts the session at once. It also hands the
        // session to the connection view model, whose request the LaunchedEffect above reacts to.
        CCSessionListScreen(
            sessions = sessions.value,
            bridgeOnline = bridgeOnline.value,
            cloudOnline = cloudPresence.value,
            loading = loading.value,
            onNewSession = { showFolders = true },
            onEnterSession = { s ->
                selectedSession = null
                composerhosted = s.key to s.cwd
                connection.openSession(s)
            },
            onLongPressSession = { selectedSession = it },
            onClose = onDismiss,
            onSessionCwd = { cwdText = it },
            onRefresh = viewModel::refresh,
        )
    }
    if (showFolders) {
        // Offers each distinct working folder once, in sorted order. For example, cwds "/b", "/a",
        // "/b" become "/a", "/b".
        val folders = sessions.value.map { it.cwd }.distinct().sorted()
        // Picking a folder closes the browser and hosts a new session there under the key "new",
        // with cwdText set to the same path first.
        FolderBrowser(
            recentCwds = folders,
            listDir = { path -> viewModel.listDir(path) },
            onPick = { path ->
                cwdText = path
                val si = "new"
                showFolders = false
                composerhosted = si to path
            },
            onDismiss = { showFolders = false },
        )
    }
    // The rename dialog shows only while a session is long-pressed, and the view model's
    // renameSession does the renaming.
    selectedSession?.let { session ->
        AgentSessionRenameDialog(
            engine = AgentSessionRenameEngine.Claude,
            session = session,
            onDismiss = { selectedSession = null },
            rename = viewModel::renameSession,
        )
    }
}

/**
 * Draws the folder browser's body from state objects owned by FolderBrowser. The values are read
 * through delegates, so any change made by folderBrowserNavigate recomposes this content. Each row
 * click calls folderBrowserNavigate with the same states. FolderBrowser passes the arguments by
 * position, so its onPick arrives as onRecentClick: tapping a recent project picks it directly
 * instead of opening it.
 */
@Composable
private fun FolderBrowserContent(
    isRoot: Boolean,
    recentProjects: List<String>,
    scope: CoroutineScope,
    loadFolder: suspend (String?) -> QuanemexCloudAPI.CCDirListing,
    history: List<String>,
    statusTextState: MutableState<String?>,
    onRecentClick: (String) -> Unit,
    parentPathState: MutableState<String?>,
    currentPathState: MutableState<String>,
    state: SnapshotStateMap<String, QuanemexCloudAPI.CCDirListing>,
    entriesState: MutableState<List<QuanemexCloudAPI.CCDirEntry>>,
    loadedState: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    homePathState: MutableState<String?>,
) {
    val statusText by statusTextState
    val parentPath by parentPathState
    val currentPath by currentPathState
    val entries by entriesState
    val loaded by loadedState
    // Any banner text counts as an error here. An error suppresses the empty-folder message, so a
    // failed listing is not also reported as empty.
    val hasError = statusText != null

    // The body is capped at 420dp and scrolls within that height, so long listings stay inside the
    // dialog.
    Column(
        modifier = Modifier
            .heightIn(max = 420.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        statusText?.let { Text(it, color = QuanemexColors.accent, fontSize = 12.sp) }

        // The policy decides when recent projects appear, and the "folders" caption below is shown
        // only together with them.
        if (AgentFolderBrowserPolicy.showRecentProjects(isRoot, recentProjects.size)) {
            Text(L10n.ccRecent, color = QuanemexColors.textTertiary, fontSize = 11.sp)
            recentProjects.forEach { name ->
                FolderRow(name, mono = true) { onRecentClick(name) }
            }
            Text(L10n.ccFolders, color = QuanemexColors.textTertiary, fontSize = 11.sp)
        }

        // The ".." row needs a parent reported by the listing, and it is hidden at "/". Tapping it
        // lists parentPath like any other folder.
        if (parentPath != null && currentPath != "/") {
            FolderRow("..", mono = false) {
                folderBrowserNavigate(state, scope, currentPathState, parentPathState, entriesState, loadedState, busy, statusTextState, loadFolder, history, homePathState, parentPath)
            }
        }

        // Entries sit in a plain Column without keys, so a long listing composes every row at
        // once.
        entries.forEach { e ->
            FolderRow(e.name, mono = false) {
                folderBrowserNavigate(state, scope, currentPathState, parentPathState, entriesState, loadedState, busy, statusTextState, loadFolder, history, homePathState, e.path)
            }
        }

        // Passes loaded && !hasError, so the empty-folder text appears only after a listing
        // succeeded with no banner, never while a listing is still loading after a cache miss.
        if (AgentFolderBrowserPolicy.showEmptyFolder(
                loaded && !hasError,
                isRoot,
                entries.isEmpty(),
            )
        ) {
            Text(L10n.ccEmptyFolder, color = QuanemexColors.textTertiary, fontSize = 12.sp)
        }
    }
}

/**
 * Draws one tappable folder row on a single line. Recent-project paths use monospace at 12sp, and
 * folder names use the default font at 14sp.
 */
@Composable
private fun FolderRow(label: String, mono: Boolean, onClick: () -> Unit) {
    Text(
        label,
        fontSize = if (mono) 12.sp else 14.sp,
        color = QuanemexColors.textPrimary,
        fontFamily = if (mono) FontFamily.Monospace else FontFamily.Default,
        maxLines = 1,
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(QuanemexColors.surface)
            .clickable(onClick = onClick)
            .padding(10.dp),
    )
}

/**
 * 会话列表：桥接状态行、按项目分组的活动会话，以及可折叠的已结束会话。
 */
@Composable
private fun SessionList(
    sessions: List<CCSession>,
    bridgeOnline: Boolean,
    presenceKnown: Boolean,
    loading: Boolean,
    onRename: (CCSession) -> Unit,
    onOpen: (CCSession) -> Unit,
) {
    // 「已结束」按项目默认折叠；集合里是已展开的项目
    val collapsed = remember { mutableStateOf(setOf<String>()) }
    // The same offline flag feeds both the grouping and every row, so all rows show grey dots
    // while the bridge is down.
    val bridgeOffline = !bridgeOnline
    // Regroups only when the session list or the bridge state changes, not on every recomposition.
    val folderGroups = remember(sessions, bridgeOffline) {
        makeSessionFolderGroups(sessions, false, "", bridgeOffline)
    }
    // While loading, only a centred spinner is shown, and the status row and all groups are
    // skipped.
    if (loading) {
        Box(Modifier.fillMaxSize(), contentAlignment = androidx.compose.ui.Alignment.Center) {
            CircularProgressIndicator(color = QuanemexColors.accent)
        }
        return
    }
    LazyColumn(
        Modifier.fillMaxSize().padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The status row's dot follows bridgeOnline even before presence is known. Its text stays
        // empty until presenceKnown is true.
        item {
            Row(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp))
                    .background(QuanemexColors.surface).padding(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(
                    Modifier.size(8.dp).clip(RoundedCornerShape(4.dp))
                        .background(if (bridgeOnline) QuanemexColors.success else QuanemexColors.textTertiary),
                )
                Spacer(Modifier.width(8.dp))
                Text(
                    when {
                        !presenceKnown -> ""
                        bridgeOnline -> L10n.ccBridgeOnline
                        else -> L10n.ccBridgeOffline
                    },
                    color = QuanemexColors.textSecondary, fontSize = 12.sp,
                )
            }
        }
        // With no sessions, the empty-state hint still sits below the status row.
        if (sessions.isEmpty()) item { EmptyState(L10n.ccNoSessions, L10n.ccNoSessionsHint) }
        for (group in folderGroups) {
            val project = group.project
            val alive = group.alive
            val dead = group.dead
            // The header key and the toggle key get different prefixes, so a project's two items
            // never share a key.
            item(key = "h_$project") { ProjectHeader(project) }
            items(alive, key = { it.key }) { s -> SessionRow(s, bridgeOffline, onOpen, onRename) }
            // 已结束折叠段
            if (dead.isNotEmpty()) {
                // The set holds the projects whose ended sessions are shown.
                val expanded = project in collapsed.value
                item(key = "t_$project") {
                    EndedToggleHeader(expanded, dead.size) {
                        // Only one project's ended list is open at a time. Starting from {A},
                        // tapping B gives {B}, which collapses A, and tapping B again gives {}.
                        collapsed.value = if (expanded) collapsed.value - project else setOf(project)
                    }
                }
                if (expanded) items(dead, key = { it.key }) { s -> SessionRow(s, bridgeOffline, onOpen, onRename) }
            }
        }
        item { Spacer(Modifier.height(80.dp)) }
    }
}

@Composable
private fun ProjectHeader(project: String) {
    val proj = project
    Row(
        Modifier.fillMaxWidth().padding(top = 10.dp, bottom = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Outlined.Folder, null, tint = QuanemexColors.accent, modifier = Modifier.size(14.dp))
        Spacer(Modifier.width(5.dp))
        // Shows the last path segment, for example "/Users/x/app" becomes "app". A path ending in
        // "/" yields an empty segment, so "/foo/" is shown whole.
        Text(
            proj.substringAfterLast('/').ifEmpty { proj }, fontWeight = FontWeight.SemiBold,
            color = QuanemexColors.textSecondary, fontSize = 13.sp,
        )
    }
}

/**
 * 单个会话行：点击打开，长按重命名。
 *
 * - status：
 *   - "running"  → 绿色点 + 运行中
 *   - "pending"  → 橙色点 + 等待中
 *   - 其它      → 灰色点 + 空闲
 * - 离线时统一为灰色点，且不显示状态。
 */
@Composable
fun SessionRow(
    s: CCSession,
    offline: Boolean,
    onOpen: (CCSession) -> Unit,
    onRename: (CCSession) -> Unit,
) {
    // The offline check comes first, so it overrides any status. Statuses are matched as exact
    // strings, and every unmatched value falls to the idle branch.
    val dotColor = when {
        offline -> QuanemexColors.textTertiary
        s.status == "running" -> QuanemexColors.success
        s.status == "pending" -> QuanemexColors.warning
        else -> QuanemexColors.textTertiary
    }
    val statusText = when {
        offline -> ""   // 离线时不显示状态
        s.status == "running" -> L10n.ccRunning
        s.status == "pending" -> L10n.ccPending
        else -> L10n.ccIdle
    }

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(QuanemexColors.surface)
            .combinedClickable(
                onClick = { onOpen(s) },
                onLongClick = { onRename(s) },
            )
            .padding(horizontal = 12.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(9.dp)
                .clip(RoundedCornerShape(5.dp))
                .background(dotColor)
        )
        Spacer(Modifier.width(10.dp))
        // The text column takes all the width left after the dot and spacer.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = s.displayName,
                color = QuanemexColors.textPrimary,
                fontSize = 14.sp,
                maxLines = 1,
            )
            // 离线时不显示状态，只留 totalMessages。
            val sub = buildString {
                // A running session with 12 messages reads as ccRunning, then " · ", then "12 "
                // and ccMessages.
                if (statusText.isNotEmpty()) {
                    append(statusText); append(" · ")
                }
                append(s.totalMessages); append(" "); append(L10n.ccMessages)
            }
            Text(text = sub, color = QuanemexColors.textTertiary, fontSize = 11.sp)
        }
    }
}

// This file shows part 8 of 9 of one long Kotlin file. The other parts hold the rest of its members.
// This part holds the transcript pane, the entry view and the chat bubble.
// Members used here and declared in other parts:
//   @Composable fun Tagged(tag: String, detail: String, color: Color)
@Composable
private fun TranscriptPane(viewModel: ClaudeCodeViewModel) {
    // Shows whatever transcript the view model last loaded. It loads nothing itself, so callers
    // call loadTranscript before showing it.
    val entries by viewModel.transcript.collectAsState()
    val loading by viewModel.transcriptLoading.collectAsState()
    if (loading) {
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            CircularProgressIndicator(color = QuanemexColors.accent)
        }
        return
    }
    LazyColumn(
        Modifier.fillMaxSize().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Items have no keys and are tracked by position in the list.
        items(entries) { EntryView(it) }
    }
}

@Composable
internal fun EntryView(e: CCEntry) {
    // Dispatches on the entry's kind string. There is no else branch, so any kind not listed
    // renders nothing.
    when (e.kind) {
        "user_text" -> {
            // Null text becomes an empty bubble rather than being skipped.
            val t = e.text ?: ""
            Bubble(t, true, QuanemexColors.accent.copy(alpha = 0.12f))
        }
        "assistant_text" -> {
            val t = e.text ?: ""
            Bubble(t, false, QuanemexColors.surface)
        }
        "tool_use" -> {
            // A tool call shows its name, or "tool" when the name is null, and its raw input JSON
            // as the body. Tagged hides the body when the JSON is null or empty.
            val n = e.name ?: "tool"
            Tagged("\u2699\ufe0e $n", e.inputJson ?: "", QuanemexColors.accent)
        }
        "tool_result" -> {
            // isError chooses which of two marks precedes "result". The result text becomes the
            // body.
            val mark = if (e.isError) "\u2717 result" else "\u2713 result"
            Tagged(mark, e.text ?: "", QuanemexColors.textSecondary)
        }
        "system" -> {
            // System entries show only their subtype, or "system" when it is null, as a small
            // centred line.
            val s = e.subtype ?: "system"
            Text(
                s,
                Modifier.fillMaxWidth(),
                color = QuanemexColors.textTertiary,
                fontSize = 10.sp,
                fontFamily = FontFamily.Monospace,
                textAlign = TextAlign.Center,
            )
        }
        "thinking" -> Tagged("\ud83d\udcad ${L10n.ccThinking}", e.text ?: "", QuanemexColors.textTertiary)
        "image" -> Tagged("\ud83d\uddbc", "[image]", QuanemexColors.textTertiary)
    }
}

@Composable
private fun Bubble(text: String, end: Boolean, bg: Color) {
    // Passing end = true pushes the bubble to the right edge. EntryView passes true for user text
    // and false for assistant text.
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = if (end) Arrangement.End else Arrangement.Start) {
        // Text longer than 300dp wide wraps inside the bubble instead of filling the row.
        Text(
            text,
            color = QuanemexColors.textPrimary,
            fontSize = 14.sp,
            modifier =
                Modifier
                    .widthIn(max = 300.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(bg)
                    .padding(10.dp),
        )
    }
}

/**
 * A tinted block showing a monospace tag and, if present, a scrollable body
 * limited to 12 lines.
 */
@Composable
private fun Tagged(tag: String, body: String, color: Color) {
    // The background is the tag colour at 8% alpha, so each kind of block is tinted to match its
    // tag.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(color.copy(alpha = 0.08f))
            .padding(8.dp)
    ) {
        Text(tag, color = color, fontSize = 10.sp, fontFamily = androidx.compose.ui.text.font.FontFamily.Monospace)
        // With an empty body, only the tag line is drawn.
        if (body.isNotEmpty()) {
            Spacer(Modifier.height(3.dp))
            Text(
                body, color = QuanemexColors.textSecondary, fontSize = 11.sp,
                fontFamily = androidx.compose.ui.text.font.FontFamily.Monospace,
                maxLines = 12,
                modifier = Modifier.verticalScroll(rememberScrollState())
            )
        }
    }
}

/**
 * Lays out a Claude Code screen whose state is all owned by the caller: it only reads and writes
 * the State objects passed in. A top bar sits over either the session list or the selected
 * session's transcript. The folder picker and transcript sheet are composed after the Column, so
 * they open over it.
 */
@Composable
internal fun ClaudeCodeScreenContent(
    model: ClaudeCodeViewModel,
    onBack: () -> Unit,
    selectedSession: MutableState<CCSession?>,
    showSidebar: State<Boolean>,
    sessions: State<List<CCSession>>,
    pickerOpen: MutableState<Boolean>,
    pendingFlag: State<Boolean?>,
    selecting: State<Boolean>,
    transcriptSession: MutableState<CCSession?>,
    titleText: MutableState<String>,
    keyCwd: MutableState<Pair<String, String>>,
) {
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // ── Top bar ──────────────────────────────────────────────────────
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The back arrow appears only while a session's transcript is open, and it returns to
            // the list.
            if (selectedSession.value != null) {
                IconButton(onClick = { selectedSession.value = null }) {
                    Text("<", color = QuanemexColors.textPrimary, fontSize = 16.sp)
                }
            }
            // The title is the open session's display name, or ccTitle on the list.
            val title = selectedSession.value?.displayName ?: L10n.ccTitle
            Text(
                title,
                modifier = Modifier
                    .weight(1f)
                    .padding(start = if (selectedSession.value == null) 4.dp else 0.dp),
                color = QuanemexColors.textPrimary,
                fontSize = 17.sp,
                maxLines = 1,
            )
            // The picker button needs the list to be showing, showSidebar to be true and at least
            // one session to exist.
            if (selectedSession.value == null && showSidebar.value && sessions.value.isNotEmpty()) {
                IconButton(onClick = { pickerOpen.value = true }) {
                    Text("◉", color = QuanemexColors.textPrimary, fontSize = 14.sp)
                }
            }
            IconButton(onClick = onBack) {
                Text("×", color = QuanemexColors.textSecondary, fontSize = 16.sp)
            }
        }
        // ── Body ─────────────────────────────────────────────────────────
        val sel = selectedSession.value
        if (sel == null) {
            // Here showSidebar stands for the bridge state, a non-null pendingFlag means presence
            // is known, and selecting drives the loading spinner.
            SessionList(
                sessions = sessions.value,
                bridgeOnline = showSidebar.value,
                presenceKnown = pendingFlag.value != null,
                loading = selecting.value,
                onRename = { s ->
                    transcriptSession.value = s
                },
                onOpen = { s ->
                    if (s.status == "idle") {
                        // Opening an idle session fills titleText and keyCwd with its name, key
                        // and folder, leaving the caller to act on that pair. Any other status
                        // opens the transcript inline instead.
                        titleText.value = s.displayName
                        keyCwd.value = s.key to s.cwd
                    } else {
                        selectedSession.value = s
                        // selectedSession is set before the transcript is loaded, so the spinner
                        // in TranscriptPane covers the load.
                        model.loadTranscript(s.key)
                    }
                },
            )
        } else {
            TranscriptPane(model)
        }
    }

    // ── Internal pickers / sheets ────────────────────────────────────
    if (pickerOpen.value) {
        // A picked folder starts a new session: the title becomes ccNewSession and keyCwd becomes
        // "new" paired with the folder.
        NewSessionFolderPickerSheet(
            onDismiss = { pickerOpen.value = false },
            onPick = { cwd ->
                pickerOpen.value = false
                titleText.value = L10n.ccNewSession
                keyCwd.value = "new" to cwd
            },
        )
    }
    // A long-pressed session opens its read-only transcript sheet, and closing the sheet clears
    // the target.
    val transcriptTarget = transcriptSession.value
    if (transcriptTarget != null) {
        SessionTranscriptSheet(
            session = transcriptTarget,
            onClose = { transcriptSession.value = null },
        )
    }
}

// Folder browser dialog: keeps the listing state, runs the initial navigation and builds the dialog.
@Composable
private fun FolderBrowser(
    recentCwds: List<String>,
    listDir: suspend (String?) -> QuanemexCloudAPI.CCDirListing,
    onPick: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // The scope belongs to the dialog's composition, so listings still running when the dialog
    // leaves the screen are cancelled with it.
    val scope = rememberCoroutineScope()
    // Listings are cached by requested path, with "" for the starting listing. Revisiting a folder
    // shows its cached copy at once while a fresh listing loads.
    val cache: SnapshotStateMap<String, QuanemexCloudAPI.CCDirListing> = remember { mutableStateMapOf() }
    // Stays "" until the first listing lands. Until then the select button is disabled and the
    // title shows "~".
    val currentPath: MutableState<String> = remember { mutableStateOf("") }
    val parent: MutableState<String?> = remember { mutableStateOf(null) }
    val entries: MutableState<List<QuanemexCloudAPI.CCDirEntry>> = remember { mutableStateOf(emptyList()) }
    val homePath: MutableState<String?> = remember { mutableStateOf(null) }
    val loading: MutableState<Boolean> = remember { mutableStateOf(false) }
    val errorText: MutableState<String?> = remember { mutableStateOf(null) }
    // Becomes true once the folder on screen comes from a completed listing or a cache hit. It
    // gates the empty-folder message.
    val listedSuccessfully: MutableState<Boolean> = remember { mutableStateOf(false) }

    // Load the starting listing once when the dialog first appears.
    LaunchedEffect(Unit) {
        // Runs once per dialog. The null path asks for the starting folder, and the first such
        // response also sets homePath.
        folderBrowserNavigate(
            cache, scope, currentPath, parent, entries, listedSuccessfully, loading,
            errorText, listDir, recentCwds, homePath, null,
        )
    }

    val recents = AgentFolderBrowserPolicy.visibleRecents(recentCwds)
    // Compares the remembered home path with the current one; the result tells the content whether
    // to offer recent projects.
    val home = AgentFolderBrowserPolicy.isHome(folderBrowserHomePath(homePath), folderBrowserCurrentPath(currentPath))

    // Confirming picks the current path, the title shows that path, and the body holds the recents
    // and folder rows.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { folderBrowserSelectButton(onPick, currentPath) },
        dismissButton = { folderBrowserDismissButton(onDismiss) },
        title = { folderBrowserPathLabel(currentPath) },
        text = {
            FolderBrowserContent(
                home, recents, scope, listDir, recentCwds, errorText, onPick, parent,
                currentPath, cache, entries, listedSuccessfully, loading, homePath,
            )
        },
    )
}

/**
 * The getters and setters below only read or write a state's value. A read inside a composable
 * subscribes that composable to the state.
 */
private fun folderBrowserCurrentPath(state: MutableState<String>): String {
    return state.value
}

private fun folderBrowserParent(state: MutableState<String?>): String? {
    return state.value
}

private fun folderBrowserEntries(state: MutableState<List<QuanemexCloudAPI.CCDirEntry>>): List<QuanemexCloudAPI.CCDirEntry> {
    return state.value
}

private fun folderBrowserHomePath(state: MutableState<String?>): String? {
    return state.value
}

private fun setFolderBrowserCurrentPath(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setFolderBrowserParent(state: MutableState<String?>, value: String?) {
    state.value = value
}

private fun setFolderBrowserEntries(state: MutableState<List<QuanemexCloudAPI.CCDirEntry>>, value: List<QuanemexCloudAPI.CCDirEntry>) {
    state.value = value
}

private fun folderBrowserLoading(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setFolderBrowserLoading(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun folderBrowserErrorText(state: MutableState<String?>): String? {
    return state.value
}

private fun folderBrowserListedSuccessfully(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setFolderBrowserListedSuccessfully(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Sets path, parent and entries from one listing, so all three always describe the same folder.
 * The path comes from the response, not the request: a null request still yields a real path.
 */
private fun folderBrowserApply(
    currentPath: MutableState<String>,
    parent: MutableState<String?>,
    entries: MutableState<List<QuanemexCloudAPI.CCDirEntry>>,
    listing: QuanemexCloudAPI.CCDirListing,
) {
    setFolderBrowserCurrentPath(currentPath, listing.path)
    setFolderBrowserParent(parent, listing.parent)
    setFolderBrowserEntries(entries, listing.entries)
}

// The most recent listing request; only its response may update the browser state.
private var folderBrowserLatestRequest: Any? = null

// Shows a cached listing right away (if any), then refreshes it from the bridge in the background.
private fun folderBrowserNavigate(
    cache: SnapshotStateMap<String, QuanemexCloudAPI.CCDirListing>,
    scope: CoroutineScope,
    currentPath: MutableState<String>,
    parent: MutableState<String?>,
    entries: MutableState<List<QuanemexCloudAPI.CCDirEntry>>,
    listedSuccessfully: MutableState<Boolean>,
    loading: MutableState<Boolean>,
    errorText: MutableState<String?>,
    listDir: suspend (String?) -> QuanemexCloudAPI.CCDirListing,
    recentCwds: List<String>,
    homePath: MutableState<String?>,
    reqPath: String?,
) {
    // A null request is cached under the key "", so the starting listing has its own cache slot.
    val key = reqPath ?: ""
    val hit = cache[key]
    // A cache hit is shown at once and counts as listed. On a miss, the previous folder's rows
    // stay on screen with the spinner on, and the listed flag is cleared so the empty message
    // cannot show for them.
    if (hit != null) {
        folderBrowserApply(currentPath, parent, entries, hit)
        listedSuccessfully.value = true
    } else {
        loading.value = true
        listedSuccessfully.value = false
    }
    // Any earlier banner is cleared before the new request starts.
    errorText.value = null
    // A new token marks this as the latest request, which makes every older request still in
    // flight stale.
    val token = Any()
    folderBrowserLatestRequest = token
    scope.launch {
        try {
            val resp = listDir(reqPath)
            // The cache is written before the staleness check, so even a superseded response fills
            // the cache for later visits.
            cache[key] = resp
            // Only the first starting listing sets homePath, and later responses never change it.
            if (homePath.value == null && reqPath == null) homePath.value = resp.path
            // A stale response leaves the screen alone. If the user went to /a and then /b, the
            // reply for /a is cached but not shown.
            if (folderBrowserLatestRequest !== token) return@launch
            listedSuccessfully.value = true
            folderBrowserApply(currentPath, parent, entries, resp)
        } catch (e: Exception) {
            if (folderBrowserLatestRequest !== token) return@launch
            // After a failure, the folder still counts as listed only if a cached copy was shown.
            listedSuccessfully.value = cache[key] != null
            // A folder is known if it was cached, or if a folder is already on screen and the
            // request was for it or for the starting folder.
            val hasKnownFolder = cache[key] != null ||
                (currentPath.value.isNotEmpty() && (reqPath == null || reqPath == currentPath.value))
            val nowHasEntries = entries.value.isNotEmpty() || currentPath.value.isNotEmpty()
            val hasFallback = cache[key] != null
            // The policy maps these flags to a banner: none, a cannot-open-folder note or a
            // bridge-offline hint. The mapped text becomes errorText.
            val message = when (
                AgentFolderBrowserPolicy.banner(
                    listedSuccessfully.value,
                    hasFallback,
                    nowHasEntries,
                    recentCwds.size,
                    hasKnownFolder,
                )
            ) {
                AgentFolderBrowserPolicy.Banner.None -> null
                AgentFolderBrowserPolicy.Banner.CannotOpenFolder -> L10n.ccCannotOpenFolder
                AgentFolderBrowserPolicy.Banner.BridgeOffline -> L10n.ccBridgeOfflineHint
            }
            errorText.value = message
        } finally {
            // Only the latest request clears the spinner, so an older request finishing never
            // hides the spinner of a newer one.
            if (folderBrowserLatestRequest === token) loading.value = false
        }
    }
}

/**
 * Stays disabled until a listing has set a non-empty path. The click handler checks the same
 * condition again before calling onClick.
 */
@Composable
private fun folderBrowserSelectButton(onClick: (String) -> Unit, state: MutableState<String>) {
    TextButton(
        onClick = {
            if (state.value.isNotEmpty()) {
                onClick(state.value)
            }
        },
        enabled = state.value.isNotEmpty(),
        content = ComposableSingletonsClaudeCodeScreen.startHereText,
    )
}

@Composable
private fun folderBrowserDismissButton(onClick: () -> Unit) {
    TextButton(onClick = onClick, content = ComposableSingletonsClaudeCodeScreen.cancelText)
}

/**
 * Shows "~" while no listing has set a path yet, and the current path afterwards.
 */
@Composable
private fun folderBrowserPathLabel(state: MutableState<String>) {
    Text(
        text = state.value.ifEmpty { "~" },
        color = QuanemexColors.textSecondary,
        fontSize = 12.sp,
        fontFamily = FontFamily.Monospace,
        maxLines = 1,
    )
}

@Composable
private fun EmptyState(title: String, hint: String) {
    Column(Modifier.fillMaxWidth().padding(vertical = 32.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Text(title, color = QuanemexColors.textSecondary, fontSize = 15.sp)
        Spacer(Modifier.height(6.dp))
        Text(hint, color = QuanemexColors.textTertiary, fontSize = 12.sp, textAlign = TextAlign.Center)
    }
}

/** The toggle over a project's ended sessions, showing how many there are. */
@Composable
private fun EndedToggleHeader(expanded: Boolean, count: Int, onToggle: () -> Unit) {
    // The arrow shows the state and the count follows, for example "▾ Ended (3)" when expanded.
    // The text is in Chinese when L10n.isZh is set.
    Text(
        (if (expanded) "▾ " else "▸ ") + if (L10n.isZh) "已结束 ($count)" else "Ended ($count)",
        Modifier.fillMaxWidth().clickable(onClick = onToggle).padding(vertical = 6.dp),
        color = QuanemexColors.textTertiary, fontSize = 12.sp,
    )
}

/**
 * The Claude Code session list: a top bar with new-session and close actions over [SessionList].
 * Without a bridge the pairing steps share the height with the list; with one, the connected Mac
 * and any takeover waiting for approval sit above it.
 */
@Composable
fun CCSessionListScreen(
    sessions: List<CCSession>,
    bridgeOnline: Boolean,
    cloudOnline: Boolean?,
    loading: Boolean,
    onNewSession: () -> Unit,
    onEnterSession: (CCSession) -> Unit,
    onLongPressSession: (CCSession) -> Unit,
    onClose: () -> Unit,
    onSessionCwd: (String) -> Unit,
    onRefresh: () -> Unit = {},
) {
    // The top bar sits over an optional bridge section and the session list, which share the
    // remaining height.
    Column(Modifier.fillMaxSize()) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(L10n.ccTitle, Modifier.weight(1f).padding(start = 4.dp), color = QuanemexColors.textPrimary, fontSize = 17.sp, maxLines = 1)
            // Refresh is disabled while a load is running, so taps cannot start overlapping loads.
            IconButton(onClick = onRefresh, enabled = !loading) { Text("↻", color = QuanemexColors.textPrimary, fontSize = 18.sp) }
            IconButton(onClick = onNewSession, content = ComposableSingletonsClaudeCodeScreen.newSessionIcon)
            IconButton(onClick = onClose) { Text("×", color = QuanemexColors.textSecondary, fontSize = 16.sp) }
        }
        val connection: CcConnectionViewModel = hiltViewModel()
        // No bridge answers: the Mac pairing steps (and the paired Mac) scroll in the upper half.
        if (!bridgeOnline && !loading) {
            Box(Modifier.weight(1f)) { CCConnectView(connection) }
        } else if (bridgeOnline) {
            Box(Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) { CCConnectedMacSection(connection) }
        }
        Box(Modifier.weight(1f)) {
            SessionList(
                sessions = sessions,
                bridgeOnline = bridgeOnline,
                presenceKnown = cloudOnline != null,
                loading = loading,
                onRename = onLongPressSession,
                onOpen = { s ->
                    onSessionCwd(s.cwd)
                    onEnterSession(s)
                },
            )
        }
    }
}

/** A session's transcript, read only, in a bottom sheet. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun SessionTranscriptSheet(session: CCSession, onClose: () -> Unit, viewModel: ClaudeCodeViewModel = hiltViewModel()) {
    // Keyed on the session key, so the transcript is loaded again when the sheet switches to
    // another session.
    LaunchedEffect(session.key) { viewModel.loadTranscript(session.key) }
    ModalBottomSheet(onDismissRequest = onClose, containerColor = QuanemexColors.background) {
        Text(session.displayName, Modifier.padding(horizontal = 16.dp), color = QuanemexColors.textPrimary, fontSize = 15.sp, maxLines = 1)
        // The pane shows this view model's transcript, with its spinner until the load finishes.
        TranscriptPane(viewModel)
    }
}

/** Picks the folder a new Claude Code session starts in, from the work computer's folders. */
@Composable
fun NewSessionFolderPickerSheet(onDismiss: () -> Unit, onPick: (String) -> Unit, viewModel: ClaudeCodeViewModel = hiltViewModel()) {
    val sessions by viewModel.sessions.collectAsState()
    // Passes every session's folder as recent, without removing duplicates here. Every folder is
    // reported as current.
    AgentFolderBrowser(
        engine = "cc",
        recentCwds = sessions.map { it.cwd },
        listDir = viewModel::listDir,
        isCurrent = { true },
        onPick = onPick,
        onDismiss = onDismiss,
    )
}
