/*
 * Builds the Cursor home screen: a header or switcher header, a search field, a pull-to-refresh
 * list and an optional composer that starts new tasks. A local refresh cycle moves its status from
 * null to Syncing, then to Success or Failure, then back to null, and it ignores new refresh calls
 * until it is back at null. The search query filters the sessions once, and that filtered list
 * feeds the empty state, the inbox grouping from CursorInboxPolicy and the sidebar sections from
 * CursorSidebarPolicy. The private CursorInbox draws each inbox group with the request that a
 * session waits on.
 */
package com.belmevo.app.ui.cursor

import android.os.SystemClock
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.belmevo.app.ui.icons.LucideIcons
import com.belmevo.app.ui.session.SessionListRefreshBanner
import com.belmevo.app.ui.session.SessionListRefreshPolicy
import com.belmevo.app.ui.session.SessionListRefreshStatus
import com.belmevo.app.ui.session.SessionSwitcherHeader
import com.belmevo.app.ui.session.SessionSwitcherRefreshButton
import com.belmevo.app.ui.session.AgentSwitcherNewSessionRow
import com.belmevo.app.ui.theme.QuanemexColors
import com.belmevo.app.util.L10n
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * A non-null onDismissSwitcher switches the screen to switcher mode: it gets a switcher header
 * with its own refresh button, no search field, a new-session row and wider list padding.
 * showsHeader only matters outside that mode.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CursorMobileHome(
    sessions: List<CursorSession>,
    phase: CursorConnectionPhase,
    canCreateTask: Boolean,
    currentId: String = "",
    requests: List<CursorControlRequest> = emptyList(),
    onRefresh: suspend () -> Boolean,
    onSelect: (CursorSession) -> Unit,
    onNewTask: () -> Unit,
    /** A prompt written in the start page's composer: starts a new task with it. */
    onSendNewTask: suspend (String, List<String>) -> Boolean = { _, _ -> onNewTask(); true },
    /** Invoked when the Cursor caption in the header is tapped; the caption is
     * only clickable when this is set. */
    onModeTap: (() -> Unit)? = null,
    /** Forwarded to the sidebar list for per-session changes; a null pin or archive flag is left as it is. */
    onSidebarChange: (CursorSession, Boolean?, Boolean?) -> Unit = { _, _, _ -> },
    /** Optional content shown as a list item after the new-session row. */
    remoteCurrentSession: (@Composable () -> Unit)? = null,
    showsComposer: Boolean = true,
    showsHeader: Boolean = true,
    onDismissSwitcher: (() -> Unit)? = null
) {
    // The query is kept across recompositions, and an empty query filters nothing.
    var query by remember { mutableStateOf("") }
    // Null means idle; any other value both blocks refresh and shows the banner.
    var refreshStatus by remember { mutableStateOf<SessionListRefreshStatus?>(null) }
    val coroutineScope = rememberCoroutineScope()
    // The guard covers the whole cycle, including the one second that shows the result, so the
    // header button, the switcher button and the pull gesture cannot start overlapping refreshes
    // through it.
    fun refresh() {
        if (refreshStatus != null) return
        coroutineScope.launch {
            // elapsedRealtime is monotonic, so changes to the wall clock cannot skew the measured
            // duration.
            val startedAt = SystemClock.elapsedRealtime()
            refreshStatus = SessionListRefreshStatus.Syncing
            val ok = onRefresh()
            // The policy turns the time onRefresh took into an extra wait, so that Syncing stays
            // visible before the result replaces it; delay returns at once for zero or a negative
            // value.
            val remaining = SessionListRefreshPolicy.remainingSyncingMs(
                SystemClock.elapsedRealtime() - startedAt
            )
            delay(remaining)
            refreshStatus =
                if (ok) SessionListRefreshStatus.Success else SessionListRefreshStatus.Failure
            // The result stays on screen for 1000 ms; setting the status back to null hides the
            // banner and allows refresh again.
            delay(1000L)
            refreshStatus = null
        }
    }
    // A blank query, including whitespace only, keeps every session; otherwise the match is
    // case-insensitive on title or workspace, so "api" keeps a session titled "Fix API".
    val filtered = sessions.filter {
        query.isBlank() || it.title.contains(query, ignoreCase = true) || it.workspace.contains(query, ignoreCase = true)
    }
    // The sections come from the filtered list, so the sidebar shows only search matches.
    val sections = CursorSidebarPolicy.sections(filtered)
    Column(Modifier.fillMaxSize()) {
        if (onDismissSwitcher != null) {
            SessionSwitcherHeader(
                title = "Cursor",
                onDismiss = onDismissSwitcher,
                trailing = {
                    SessionSwitcherRefreshButton(
                        refreshing = refreshStatus == SessionListRefreshStatus.Syncing,
                        enabled = refreshStatus == null,
                        onClick = ::refresh
                    )
                }

            )
            // Fixed 40 dp gap between the switcher header and the list.
            Spacer(Modifier.size(40.dp))
        } else if (showsHeader) {
        Row(Modifier.fillMaxWidth().padding(16.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
            // Tapping the caption invokes onModeTap when one is given.
            Column(Modifier.clickable(enabled = onModeTap != null) { onModeTap?.invoke() }) {
                Text("Cursor", style = MaterialTheme.typography.headlineMedium)
                Text(phase.title(L10n.isZh()))
            }
            // This button stays enabled during a refresh, and the guard in refresh drops the extra
            // taps.
            IconButton(onClick = ::refresh) { Icon(LucideIcons.refresh, L10n.refresh) }
        }
        }
        // The search field appears only outside switcher mode, so the query cannot be edited in
        // the switcher.
        if (onDismissSwitcher == null) TextField(value = query, onValueChange = { query = it }, leadingIcon = { Icon(LucideIcons.search, null) }, placeholder = { Text(L10n.searchPlaceholder) }, modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp), singleLine = true, shape = RoundedCornerShape(14.dp), colors = TextFieldDefaults.colors(focusedContainerColor = QuanemexColors.surface, unfocusedContainerColor = QuanemexColors.surface, cursorColor = QuanemexColors.accent, focusedIndicatorColor = Color.Transparent, unfocusedIndicatorColor = Color.Transparent))
        // weight(1f) gives the list area the height left over in the Column, which keeps the
        // composer below it on screen.
        Box(Modifier.weight(1f)) {
            // The pull indicator shows only while Syncing; the Success and Failure states appear
            // only in the banner.
            PullToRefreshBox(
                isRefreshing = refreshStatus == SessionListRefreshStatus.Syncing,
                onRefresh = ::refresh,
                modifier = Modifier.fillMaxSize()
            ) {
                LazyColumn(
                    Modifier.fillMaxSize()
                        .padding(horizontal = if (onDismissSwitcher != null) 16.dp else 12.dp)
                ) {
                    // In the switcher, offer a new-session row; it is enabled
                    // only when a task can be created.
                    if (onDismissSwitcher != null) item(key = "new-session") {
                        // Without task creation, the row is disabled, and its title says that
                        // tasks are created in Cursor.
                        AgentSwitcherNewSessionRow(
                            title = if (canCreateTask) L10n.cursorNewSession
                                else if (L10n.isZh()) "在 Cursor 中新建任务" else "Create new tasks in Cursor",
                            enabled = canCreateTask,
                            onClick = onNewTask,
                            modifier = Modifier.padding(bottom = 8.dp)
                        )
                    }
                    // Keyed item placed above the empty state, the inbox and the sidebar list.
                    remoteCurrentSession?.let { item(key = "remote-current") { it() } }
                    // This also runs when a search matches nothing, not only when there are no
                    // sessions at all.
                    if (filtered.isEmpty()) item {
                        // In these phases the list counts as loaded, so an empty list means there
                        // are no tasks; any other phase shows its own title and detail.
                        val ready = phase == CursorConnectionPhase.READY || phase == CursorConnectionPhase.READ_ONLY || phase == CursorConnectionPhase.UNSUPPORTED
                        val noTasks = if (L10n.isZh()) "还没有 Cursor 任务" else "No Cursor tasks yet"
                        val detail = when {
                            // READ_ONLY and UNSUPPORTED say that history will show here; READY
                            // asks the user to create a task in Cursor.
                            phase == CursorConnectionPhase.READ_ONLY || phase == CursorConnectionPhase.UNSUPPORTED ->
                                if (L10n.isZh()) "真实 Cursor 历史会显示在这里。"
                                else "Real Cursor history appears here."
                            else -> if (L10n.isZh()) "打开 Cursor 创建任务，Quanemex 会自动同步。"
                                else "Create a task in Cursor and Quanemex will sync it automatically."
                        }
                        Column(Modifier.fillMaxWidth().padding(start = 24.dp, top = 96.dp, end = 24.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(10.dp)) {
                            // A check icon marks a loaded but empty list, and an info icon marks
                            // any other phase.
                            Icon(if (ready) LucideIcons.circleCheck else LucideIcons.info, null, modifier = Modifier.size(52.dp), tint = QuanemexColors.textTertiary)
                            Text(if (ready) noTasks else phase.title(L10n.isZh()), style = MaterialTheme.typography.headlineSmall)
                            Text(if (ready) detail else phase.detail(L10n.isZh()), color = QuanemexColors.textTertiary)
                        }
                    }
                    // The inbox: sessions that wait for an answer (an open request or their phase), are
                    // working or are ready for review.
                    val groups = CursorInboxPolicy.group(filtered)
                    // Needs input joins the sessions that have an open request with the
                    // NEEDS_INPUT group, and distinctBy keeps the first copy of each id. Example:
                    // a session with a request that is also in NEEDS_INPUT appears once, in the
                    // request-based position. Such a session can still also appear under Working
                    // or Ready for review. mapOf keeps insertion order, so the groups render in
                    // the order listed here, and filterValues drops any group that is empty.
                    val inbox = mapOf(
                        L10n.cursorNeedsInput to (filtered.filter { s -> requests.any { it.sessionId == s.id } } +
                            groups[CursorInboxGroup.NEEDS_INPUT].orEmpty()).distinctBy { it.id },
                        L10n.cursorWorking to groups[CursorInboxGroup.WORKING].orEmpty(),
                        L10n.cursorReadyForReview to groups[CursorInboxGroup.READY_FOR_REVIEW].orEmpty(),
                    ).filterValues { it.isNotEmpty() }
                    // The inbox is a single list item, so all its groups scroll as one block.
                    if (inbox.isNotEmpty()) item(key = "inbox") { CursorInbox(inbox, requests, onSelect) }
                    // The whole sidebar is one item that gets the current id for highlighting and
                    // forwards pin and archive changes.
                    if (filtered.isNotEmpty()) item {
                        CursorSidebarList(
                            sections = sections,
                            requests = requests,
                            currentId = currentId,
                            onPick = onSelect,
                            onSidebarChange = onSidebarChange
                        )
                    }
                }
            }
            // The banner sits over the top of the list Box for as long as a refresh cycle is
            // active.
            refreshStatus?.let {
                SessionListRefreshBanner(
                    status = it,
                    modifier = Modifier
                        .align(Alignment.TopCenter)
                        .padding(top = 10.dp)
                )
            }
        }
    // The composer follows the list Box in the Column, below the list.
    if (showsComposer){
        // Sending needs both permission to create tasks and a phase in which
        // CursorConnectionLightPolicy opens the composer.
        val enabled = canCreateTask && CursorConnectionLightPolicy.composerOpen(phase)
        // canCreateTask is checked first, so the localized composer text appears only when
        // creation is allowed; otherwise the text points to Cursor.
        val placeholder = when {
            canCreateTask -> L10n.cursorComposer
            L10n.isZh() -> "在 Cursor 中新建任务，Quanemex 会自动同步"
            else -> "Create in Cursor; Quanemex will sync it"
        }
        // The prompt and images go to a new task through onSendNewTask.
        CursorComposer(
            enabled,
            placeholder,
            emptyList(),
            emptyList(),
            "",
            null,
            {},
            {},
            onSendNewTask,
            "cursor-landing"
        )
    }
    }
}

/** The inbox: each group's title over its sessions, each with the request it waits on, if any. */
@Composable
private fun CursorInbox(
    groups: Map<String, List<CursorSession>>,
    requests: List<CursorControlRequest>,
    onSelect: (CursorSession) -> Unit,
) {
    // The groups are walked in the map's iteration order, which the caller sets when it builds the
    // map.
    Column(Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
        for ((title, rows) in groups) {
            Text(title, color = QuanemexColors.textSecondary, style = MaterialTheme.typography.labelLarge, modifier = Modifier.padding(top = 8.dp, bottom = 4.dp))
            rows.forEach { session ->
                val request = requests.firstOrNull { it.sessionId == session.id }
                // clickable comes before padding, so the whole padded row responds to taps.
                Column(Modifier.fillMaxWidth().clickable { onSelect(session) }.padding(horizontal = 4.dp, vertical = 8.dp)) {
                    Text(session.navigationTitle, maxLines = 1)
                    request?.let { Text(it.title, color = QuanemexColors.textTertiary, style = MaterialTheme.typography.bodySmall) }
                }
            }
        }
    }
}
