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
    var composerhosted by remember { mutableStateOf<Pair<String, String>?>(null) }
    var cwdText by remember { mutableStateOf("") }
    var actionSession by remember { mutableStateOf<CCSession?>(null) }
    var showFolders by remember { mutableStateOf(false) }
    var selectedSession by remember { mutableStateOf<CCSession?>(null) }

    // A unique token kept across recompositions, so the view model can pair this screen's start
    // and stop presence calls.
    val presenceEpoch = remember { Any() }
    // Keyed on the view model: if it changes, the old observation is stopped before a new one
    // starts.
    DisposableEffect(viewModel) {
        viewModel.observePresence(presenceEpoch, true)
        onDispose { viewModel.observePresence(presenceEpoch, false) }
    }

    // While a session is open, it replaces the list completely. The return below skips the folder
    // browser and rename dialog.
    if (composerhosted != null) {
        val (si, cwd) = composerhosted!!
        CCSessionScreen(
            si,
            cwd,
            cwdText,
            {
                composerhosted = null
                // The list is refreshed when it comes back.
                viewModel.refresh()
            },
        )
        return
    }

    Surface(modifier = Modifier.fillMaxSize(), color = QuanemexColors.background) {
        CCSessionListScreen(
            sessions = sessions.value,
            bridgeOnline = bridgeOnline.value,
            cloudOnline = cloudPresence.value.online,
            loading = loading.value,
            onNewSession = { showFolders = true },
            onEnterSession = { s ->
                selectedSession = null
                composerhosted = s.sessionId to s.cwd
            },
            onLongPressSession = { selectedSession = it },
            onClose = onDismiss,
            onSessionCwd = { cwdText = it },
        )
    }
    if (showFolders) {
        // Offers each known working directory once, in sorted order. The list is empty when there
        // are no sessions.
        val folders = sessions.value.map { it.cwd }.distinct().sorted()
        FolderBrowser(
            folders = folders,
            listDir = { path -> viewModel.listDir(path) },
            onFolderPicked = { path ->
                cwdText = path
                val si = "ccs_${UUID.randomUUID()}"
                showFolders = false
                composerhosted = si to path
            },
            onHide = { showFolders = false },
        )
    }
    selectedSession?.let { session ->
        AgentSessionRenameDialog(
            engine = AgentSessionRenameEngine.Claude,
            session = session,
            onHide = { selectedSession = null },
            onRename = viewModel::renameSession,
        )
    }
}

@Composable
private fun FolderBrowserContent(
    state: SnapshotStateMap<String, Any?>,
    history: List<String>,
    isRoot: Boolean,
    recentProjects: List<String>,
    busy: MutableState<Boolean>,
    scope: CoroutineScope,
    loadFolder: (String, String?) -> Unit,
    onRecentClick: (String) -> Unit,
    statusTextState: MutableState<String?>,
    parentPathState: MutableState<String?>,
    currentPathState: MutableState<String>,
    entriesState: MutableState<List<QuanemexCloudAPI.CCDirEntry>>,
    loadedState: MutableState<Boolean>,
    hasErrorState: MutableState<Boolean>,
) {
    // Reads go through delegates so recomposition tracks them, while the MutableState holders
    // themselves go to folderBrowserNavigate so it can write them.
    val statusText by statusTextState
    val parentPath by parentPathState
    val currentPath by currentPathState
    val entries by entriesState
    val loaded by loadedState
    val hasError by hasErrorState

    // Capped at 420dp and scrolled internally, so a long listing cannot push the surrounding
    // layout off screen.
    Column(
        modifier = Modifier
            .heightIn(max = 420.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        statusText?.let { Text(it, color = QuanemexColors.accent, fontSize = 12.sp) }

        // The "Folders" header is only needed to separate the recent list, so both headers appear
        // or neither does.
        if (AgentFolderBrowserPolicy.showRecentProjects(isRoot, recentProjects.size)) {
            Text(L10n.ccRecent, color = QuanemexColors.textTertiary, fontSize = 11.sp)
            recentProjects.forEach { name ->
                FolderRow(name, mono = true) { onRecentClick(name) }
            }
            Text(L10n.ccFolders, color = QuanemexColors.textTertiary, fontSize = 11.sp)
        }

        // Hides ".." at "/" even when the server reports a parent, so the user cannot step above
        // the filesystem root.
        if (parentPath != null && currentPath != "/") {
            FolderRow("..", mono = false) {
                folderBrowserNavigate(state, scope, currentPathState, parentPathState, entriesState, loadedState, hasErrorState, statusTextState, loadFolder, history, busy, parentPath)
            }
        }

        entries.forEach { e ->
            FolderRow(e.name, mono = false) {
                folderBrowserNavigate(state, scope, currentPathState, parentPathState, entriesState, loadedState, hasErrorState, statusTextState, loadFolder, history, busy, e.path)
            }
        }

        // Waits for a finished, error-free load, so the empty-folder text never shows while
        // loading or after a failure.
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

@Composable
private fun FolderRow(label: String, mono: Boolean, onClick: () -> Unit) {
    // Clip comes before background and clickable so the fill and touch ripple follow the rounded
    // corners, and padding comes last so the whole padded area is tappable.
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
    // `collapsed` is remembered before the early return below, so which section is expanded
    // survives a pass through the loading state.
    val bridgeOffline = !bridgeOnline
    // Groups are rebuilt only when the session list or the offline flag changes.
    val folderGroups = remember(sessions, bridgeOffline) {
        makeSessionFolderGroups(sessions, false, "", bridgeOffline)
    }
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
                        // While presence is unknown the label is blank. The dot still follows
                        // `bridgeOnline`.
                        !presenceKnown -> ""
                        bridgeOnline -> L10n.ccBridgeOnline
                        else -> L10n.ccBridgeOffline
                    },
                    color = QuanemexColors.textSecondary, fontSize = 12.sp,
                )
            }
        }
        // The status row stays above the empty state.
        if (sessions.isEmpty()) item { EmptyState(L10n.ccNoSessions, L10n.ccNoSessionsHint) }
        for (group in folderGroups) {
            val project = group.project
            val alive = group.alive
            val dead = group.dead
            // The "h_" and "t_" prefixes keep header and toggle keys from clashing. LazyColumn
            // throws on duplicate keys, so session keys must also be unique across all groups.
            item(key = "h_$project") { ProjectHeader(project) }
            items(alive, key = { it.key }) { s -> SessionRow(s, bridgeOffline, onOpen, onRename) }
            // 已结束折叠段
            if (dead.isNotEmpty()) {
                // Despite its name, `collapsed` holds the expanded projects, so being in the set
                // means the ended rows are shown.
                val expanded = project in collapsed.value
                item(key = "t_$project") {
                    EndedToggleHeader(expanded, dead.size) {
                        // Expanding replaces the whole set with this one project, so only one
                        // ended section is open at a time. Collapsing removes only this project.
                        collapsed.value = if (expanded) collapsed.value - project else setOf(project)
                    }
                }
                if (expanded) items(dead, key = { it.key }) { s -> SessionRow(s, bridgeOffline, onOpen, onRename) }
            }
        }
        // Leaves 80dp of scroll room after the last row.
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
        // Shows the last path segment, so "/a/b" gives "b". A trailing slash, as in "a/b/", yields
        // an empty segment, so the full path is shown instead.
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
    // Offline is checked first so it overrides any status. Status matching is exact and
    // case-sensitive, and unknown values fall through to the idle grey.
    val dotColor = when {
        offline -> QuanemexColors.textTertiary
        s.status == "running" -> QuanemexColors.success
        s.status == "pending" -> QuanemexColors.warning
        else -> QuanemexColors.textTertiary
    }
    // Offline yields an empty string, which the subtitle builder uses to drop the status prefix.
    val statusText = when {
        offline -> ""   // 离线时不显示状态
        s.status == "running" -> L10n.ccRunning
        s.status == "pending" -> L10n.ccPending
        else -> L10n.ccIdle
    }

    // Clipping comes before background and clickable so the fill and press feedback stay inside
    // the rounded corners. Padding comes after clickable so the padded area is also touchable.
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
        // A corner radius of 5dp is at least half of 9dp, so the dot draws as a circle.
        Box(
            modifier = Modifier
                .size(9.dp)
                .clip(RoundedCornerShape(5.dp))
                .background(dotColor)
        )
        Spacer(Modifier.width(10.dp))
        // Weight gives the text column all width left after the dot and spacer.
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
                if (statusText.isNotEmpty()) {
                    append(statusText); append(" · ")
                }
                // For a running session with 12 messages this reads "ccRunning · 12 ccMessages".
                // Offline it reads "12 ccMessages".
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
    val entries by viewModel.transcript.collectAsState()
    val loading by viewModel.transcriptLoading.collectAsState()
    // While loading, only the spinner is shown and the list is skipped. The pane recomposes once
    // the loading flag turns false.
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
        items(entries) { EntryView(it) }
    }
}

@Composable
private fun EntryView(e: CCEntry) {
    // Kinds not listed here fall through this statement and render nothing, so new transcript
    // kinds stay invisible until a branch is added.
    when (e.kind) {
        "user_text" -> {
            // A null text still draws an empty bubble rather than dropping the entry.
            val t = e.text ?: ""
            Bubble(t, true, QuanemexColors.accent.copy(alpha = 0.12f))
        }
        "assistant_text" -> {
            val t = e.text ?: ""
            Bubble(t, false, QuanemexColors.surface)
        }
        "tool_use" -> {
            // A missing tool name falls back to the generic label "tool".
            val n = e.name ?: "tool"
            Tagged("\u2699\ufe0e $n", e.inputJson ?: "", QuanemexColors.accent)
        }
        "tool_result" -> {
            // The mark reflects only isError. The body text is shown either way.
            val mark = if (e.isError) "\u2717 result" else "\u2713 result"
            Tagged(mark, e.text ?: "", QuanemexColors.textSecondary)
        }
        "system" -> {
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
    // User bubbles sit on the trailing side and assistant bubbles on the leading side.
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = if (end) Arrangement.End else Arrangement.Start) {
        // Modifier order matters: clipping before background rounds the fill, and padding after
        // background keeps the text inset inside the coloured area.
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
    // Clip is applied before background so the 8% alpha tint follows the rounded corners. Padding
    // comes last, so it insets the content inside the tint rather than the tint itself.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(color.copy(alpha = 0.08f))
            .padding(8.dp)
    ) {
        Text(tag, color = color, fontSize = 10.sp, fontFamily = androidx.compose.ui.text.font.FontFamily.Monospace)
        // An empty body drops both the spacer and the body text, leaving only the tag.
        if (body.isNotEmpty()) {
            Spacer(Modifier.height(3.dp))
            // Body text is capped at 12 lines.
            Text(
                body, color = QuanemexColors.textSecondary, fontSize = 11.sp,
                fontFamily = androidx.compose.ui.text.font.FontFamily.Monospace,
                maxLines = 12,
                modifier = Modifier.verticalScroll(rememberScrollState())
            )
        }
    }
}
