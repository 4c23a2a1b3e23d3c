/*
 * Shows the Codex session list as one lazy column. Sessions are first filtered by the search text,
 * then grouped into sections by makeCodexSidebarSections, then flattened into keyed paint rows by
 * codexSidebarPaintRows. The flattening uses the folder collapse flags and the "show more" page
 * counts kept in snapshot state maps. Collapse flags are read once from SharedPreferences as a
 * JSON object, and persistCollapsed writes them back. Archive and unarchive run in a coroutine:
 * the affected row is marked while the action runs, and a failure flag opens an alert dialog.
 */
package com.belmevo.app.ui.codex

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belmevo.app.data.model.AgentWorkContext
import com.belmevo.app.data.model.CCSession
import com.belmevo.app.data.model.CodexSessionWindow
import com.belmevo.app.data.model.CodexSidebarAction
import com.belmevo.app.ui.cc.AgentSessionRenameDialog
import com.belmevo.app.ui.cc.AgentSessionRenameEngine
import com.belmevo.app.ui.theme.QuanemexColors
import com.belmevo.app.util.L10n
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * The Codex sessions sidebar: unsent new sessions, then the current, pinned, per-folder and
 * archived sessions, filtered by the search field, with rename and archive actions on each row and
 * the window footers that load earlier sessions or search the computer.
 */
@Composable
fun CodexSessionSidebar(
    modifier: Modifier,
    active: Boolean,
    loading: Boolean,
    issue: String?,
    sessions: List<CCSession>,
    agentLabel: String,
    bridgeOnline: Boolean,
    syncState: CodexSidebarSyncState,
    refreshState: CodexManualRefreshState,
    onSessionClick: (CCSession) -> Unit,
    onRenameRequest: suspend (CCSession, String) -> Result<CCSession>,
    onSessionMutation: suspend (CCSession, CodexSidebarAction) -> Result<CCSession>,
    onRefresh: () -> Unit,
    onNewSessionClick: () -> Unit,
    onOpenSettingsClick: () -> Unit,
    selectedFolder: AgentWorkContext?,
    window: CodexSessionWindow?,
    onLoadEarlier: (suspend () -> Boolean)?,
    onSearch: (suspend (String) -> CodexRemoteSearchOutcome)?,
    windowHeld: Boolean,
    unsentSessions: List<CodexUnsentNewSession>,
    onOpenUnsentSession: (CodexUnsentNewSession) -> Unit,
    onReloadUnsentSessions: (Boolean) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // remember keeps one preferences handle for as long as this composable stays in the
    // composition.
    val folderPrefs = remember { context.getSharedPreferences(CODEX_FOLDER_PREFS, Context.MODE_PRIVATE) }
    // The map is seeded once from the stored JSON. loadCollapsed returns an empty map when nothing
    // is stored or the JSON cannot be parsed, so every folder then starts open.
    val collapsedFolders = remember { mutableStateMapOf<String, Boolean>().apply { putAll(loadCollapsed(folderPrefs)) } }
    // Reveal pages are kept only in memory, so every folder goes back to its first 40 rows once
    // this composable leaves the composition.
    val folderRevealPages = remember { mutableStateMapOf<String, Int>() }
    // Holds the key of the session whose archive or unarchive is running. The item content
    // receives it so that row can be greyed out and disabled.
    val mutatingSessionKey = remember { mutableStateOf<String?>(null) }
    val mutationFailed = remember { mutableStateOf(false) }
    var renaming by remember { mutableStateOf<CCSession?>(null) }
    var query by remember { mutableStateOf("") }
    // The effect restarts each time active changes. It asks for a reload only when active is true,
    // which includes the first composition if the sidebar starts active.
    LaunchedEffect(active) { if (active) onReloadUnsentSessions(true) }

    val searching = query.isNotBlank()
    // Filtering reruns only when the sessions or the query change. A blank query trims to empty
    // and matches every session.
    val shown = remember(sessions, query) { sessions.filter { it.matchesCodexQuery(query) } }
    // The current id passed is empty, so makeCodexSidebarSections never picks a current session.
    // The "current" label and row are therefore never produced from this call.
    val sections = remember(shown) { makeCodexSidebarSections(shown, "") }
    // This is not remembered. It is rebuilt on each recomposition and reads the two state maps, so
    // toggling a folder or revealing more rows repaints at once.
    val paintRows = codexSidebarPaintRows(sections, collapsedFolders, folderRevealPages, searching)
    val steps = rememberCodexWindowSteps(
        sessions, sections, paintRows, query, collapsedFolders, folderRevealPages, window,
        onLoadEarlier, onSearch, refreshState.isRefreshing,
    )
    // associateBy keeps the last session when two share a key. Row clicks and actions resolve to
    // that session.
    val sessionsByKey = remember(sessions) { sessions.associateBy { it.key } }
    // Only the three action strings are handled; any other string is ignored.
    val handleAction: (CCSession, String) -> Unit = { session, action ->
        when (action) {
            ACTION_RENAME -> renaming = session
            ACTION_ARCHIVE, ACTION_UNARCHIVE -> {
                // The key is set before the coroutine is launched, so the row is disabled before
                // the mutation can start a second time.
                mutatingSessionKey.value = session.key
                val sidebarAction = if (action == ACTION_ARCHIVE) CodexSidebarAction.Archive else CodexSidebarAction.Unarchive
                scope.launch { runCodexSessionMutation(onSessionMutation, session, sidebarAction, mutatingSessionKey, mutationFailed) }
            }
        }
    }
    val itemContent = CodexSidebarItemContent(
        paintRows, collapsedFolders, folderPrefs, sessionsByKey, null,
        { key -> sessionsByKey[key]?.let(onSessionClick) }, handleAction, folderRevealPages, mutatingSessionKey,
    )

    Column(modifier) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(agentLabel, Modifier.weight(1f), color = QuanemexColors.textPrimary, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            Text(syncState.label(), color = QuanemexColors.textTertiary, fontSize = 12.sp)
            // Refresh stays disabled while a manual refresh is running, which prevents overlapping
            // refreshes.
            TextButton(onRefresh, enabled = !refreshState.isRefreshing, content = ComposableSingletonsCodexSessionSwitcher.retryLabel)
            // A new session needs both an online bridge and a selected folder.
            TextButton(onNewSessionClick, enabled = bridgeOnline && selectedFolder != null) { Text(L10n.codexNewSessionShort) }
        }
        OutlinedTextField(
            query, { query = it },
            Modifier.fillMaxWidth().padding(horizontal = 12.dp),
            placeholder = { Text(L10n.codexSearchSessions) },
            singleLine = true,
        )
        // The banner's retry button reuses the same refresh callback as the header button.
        issue?.let { CodexBannerRow(it, QuanemexColors.textSecondary, null, L10n.retry, onRefresh) }
        // The dialog stays up while the flag is true. Dismissing it and pressing OK both clear the
        // flag.
        if (mutationFailed.value) {
            AlertDialog(
                onDismissRequest = { mutationFailed.value = false },
                confirmButton = { TextButton({ mutationFailed.value = false }, content = ComposableSingletonsCodexSessionSwitcher.okLabel) },
                title = ComposableSingletonsCodexSessionSwitcher.mutationFailedTitle,
                text = ComposableSingletonsCodexSessionSwitcher.mutationFailedText,
            )
        }
        LazyColumn(Modifier.weight(1f).fillMaxWidth()) {
            if (refreshState.showsFailure) item(key = "codex-refresh-failed", content = ComposableSingletonsCodexSessionSwitcher.refreshFailedItem)
            // Unsent sessions are not matched against the query, so the whole group is hidden
            // during a search rather than shown unfiltered.
            if (!searching) {
                items(unsentSessions, key = { "unsent-${it.id}" }) { unsent ->
                    CodexUnsentNewSessionRow(unsent) { onOpenUnsentSession(unsent) }
                }
            }
            // Item keys are the paint row ids. Each id carries a kind prefix, so a session key
            // cannot collide with a folder path.
            items(paintRows.size, key = { paintRows[it].id }) { index ->
                with(itemContent) { Content(index) }
            }
            // The empty message needs four things: no rows, loading finished, no unsent sessions,
            // and the window steps not hiding the local no-match case.
            if (paintRows.isEmpty() && !loading && unsentSessions.isEmpty() && !steps.hidesLocalNoMatch) {
                item(key = "codex-empty") { Text(L10n.codexNoSessions, Modifier.padding(16.dp), color = QuanemexColors.textTertiary, fontSize = 13.sp) }
            }
            codexWindowFooterItems(steps)
        }
    }
    // The rename dialog is drawn outside the column. Dismissing it sets renaming to null, which
    // removes it.
    renaming?.let { session ->
        AgentSessionRenameDialog(AgentSessionRenameEngine.Codex, session, { renaming = null }, onRenameRequest)
    }
}

private fun CodexSidebarSyncState.label(): String = when (this) {
    CodexSidebarSyncState.Synced -> L10n.codexSidebarSynced
    CodexSidebarSyncState.Stale -> L10n.codexSidebarStale
    CodexSidebarSyncState.Syncing -> L10n.codexSidebarSyncing
    CodexSidebarSyncState.Offline -> L10n.codexSidebarOffline
    CodexSidebarSyncState.Degraded -> L10n.codexSidebarDegraded
}

/**
 * The match is case-insensitive on the title, key or working directory, with the query trimmed
 * first. For example, " api " matches a session titled "MyAPI".
 */
private fun CCSession.matchesCodexQuery(query: String): Boolean {
    val q = query.trim()
    return q.isEmpty() || codexSidebarTitle.contains(q, true) || key.contains(q, true) || cwd.contains(q, true)
}

@Composable
internal fun CodexSectionLabel(text: String) {
    Text(text, Modifier.fillMaxWidth().padding(start = 16.dp, top = 12.dp, bottom = 4.dp), color = QuanemexColors.textTertiary, fontSize = 12.sp)
}

@Composable
internal fun CodexFolderHeader(title: String, count: Int, collapsed: Boolean, onToggle: () -> Unit) {
    Row(Modifier.fillMaxWidth().clickable(onClick = onToggle).padding(horizontal = 16.dp, vertical = 8.dp)) {
        Text((if (collapsed) "▸ " else "▾ ") + title, Modifier.weight(1f), color = QuanemexColors.textSecondary, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Text("$count", color = QuanemexColors.textTertiary, fontSize = 12.sp)
    }
}

@Composable
internal fun CodexSessionRow(
    session: CCSession,
    isActive: Boolean,
    onClick: (String) -> Unit,
    onAction: (CCSession, String) -> Unit,
    mutationPending: Boolean,
) {
    var menu by remember { mutableStateOf(false) }
    Box {
        Row(
            Modifier.fillMaxWidth()
                .background(if (isActive) QuanemexColors.accent.copy(alpha = 0.08f) else QuanemexColors.surfaceLight)
                .clickable(enabled = !mutationPending) { onClick(session.key) }
                .padding(start = 24.dp, end = 4.dp, top = 4.dp, bottom = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(session.codexSidebarTitle, Modifier.weight(1f), color = if (mutationPending) QuanemexColors.textTertiary else QuanemexColors.textPrimary, fontSize = 15.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            TextButton({ menu = true }, enabled = !mutationPending) { Text("⋯") }
        }
        DropdownMenu(menu, { menu = false }) {
            DropdownMenuItem({ Text(if (L10n.isZh) "重命名" else "Rename") }, { menu = false; onAction(session, ACTION_RENAME) })
            // The archived flag decides which action the menu offers, so a row never shows both
            // archive and unarchive.
            if (session.archived) DropdownMenuItem({ Text(L10n.codexUnarchiveSession) }, { menu = false; onAction(session, ACTION_UNARCHIVE) })
            else DropdownMenuItem({ Text(L10n.codexArchiveSession) }, { menu = false; onAction(session, ACTION_ARCHIVE) })
        }
    }
}

@Composable
internal fun CodexUnsentNewSessionRow(unsent: CodexUnsentNewSession, onClick: () -> Unit) {
    Column(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 6.dp)) {
        // An unsent session with a blank title falls back to the generic new-session label.
        Text(unsent.title.ifBlank { L10n.codexNewSession }, color = QuanemexColors.textPrimary, fontSize = 15.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Text(unsent.statusText, color = QuanemexColors.textTertiary, fontSize = 12.sp)
    }
}

/**
 * Groups sidebar cards: the current session, pinned ones, one folder per project with its
 * sessions newest first, and archived ones last.
 */
fun makeCodexSidebarSections(cards: List<CCSession>, currentId: String): CodexSidebarSections {
    // A blank currentId matches nothing, so current stays null.
    val current = cards.firstOrNull { currentId.isNotBlank() && it.key == currentId }
    // The filter compares identity, so only the exact instance chosen as current is excluded.
    // Equal copies of it remain in rest.
    val rest = cards.filter { it !== current }
    // Timestamps are compared as strings. A session with neither recencyAt nor updatedAt gets "",
    // which sorts last in descending order.
    fun recency(session: CCSession) = session.recencyAt ?: session.updatedAt ?: ""
    // Archived sessions go only here, even if they are pinned.
    val archived = rest.filter { it.archived }.sortedByDescending(::recency)
    val pinned = rest.filter { it.pinned && !it.archived }
        .sortedWith(compareBy<CCSession, Int?>(nullsLast()) { it.pinnedPosition }.thenByDescending(::recency))
    val folders = rest.filter { !it.pinned && !it.archived }
        .groupBy { it.projectRoot ?: it.cwd.trim().ifEmpty { it.projectPath } }
        .map { (path, sessions) ->
            CodexFolderGroup(
                projectPath = path,
                title = path.trimEnd('/').substringAfterLast('/').ifEmpty { path },
                sessions = sessions.sortedByDescending(::recency),
                isPinned = sessions.any { it.projectPinned },
                projectPosition = sessions.firstNotNullOfOrNull { it.projectPosition },
                order = 0,
            )
        }
        .sortedWith(
            compareByDescending<CodexFolderGroup> { it.isPinned }
                .thenBy(nullsLast()) { it.projectPosition }
                .thenByDescending { group -> group.sessions.maxOf(::recency) },
        )
        .mapIndexed { index, group -> group.copy(order = index) }
    return CodexSidebarSections(current, pinned, folders, archived)
}

/** A folder opens collapsed only when the user collapsed it; a search shows every folder open. */
fun codexFolderIsCollapsed(sessionCount: Int, stored: Boolean?, searching: Boolean): Boolean =
    !searching && sessionCount > 0 && stored == true

/** Rows a folder shows: the first 40, then 10 more per reveal; a search shows them all. */
fun codexFolderVisibleCount(sessionCount: Int, revealPages: Int, searching: Boolean): Int =
    if (searching) sessionCount else minOf(sessionCount, 40 + 10 * revealPages)

internal fun codexSidebarPaintRows(
    sections: CodexSidebarSections,
    collapsedFolders: Map<String, Boolean>,
    folderRevealPages: Map<String, Int>,
    searching: Boolean,
): List<CodexSidebarPaintRow> = buildList {
    // Every session row id is "session-" plus its key, whichever section the row sits in.
    fun session(s: CCSession) = add(CodexSidebarPaintRow("session-${s.key}", CodexSidebarPaintRow.Kind.Session, sessionKey = s.key))
    sections.current?.let {
        add(CodexSidebarPaintRow("section-current", CodexSidebarPaintRow.Kind.SectionLabel))
        session(it)
    }
    if (sections.pinned.isNotEmpty()) {
        add(CodexSidebarPaintRow("section-pinned", CodexSidebarPaintRow.Kind.SectionLabel))
        sections.pinned.forEach(::session)
    }
    if (sections.folders.isNotEmpty()) add(CodexSidebarPaintRow("section-folders", CodexSidebarPaintRow.Kind.SectionLabel))
    sections.folders.forEach { group ->
        val collapsed = codexFolderIsCollapsed(group.sessions.size, collapsedFolders[group.projectPath], searching)
        add(
            CodexSidebarPaintRow(
                "folder-${group.projectPath}", CodexSidebarPaintRow.Kind.FolderHeader,
                folderPath = group.projectPath, folderTitle = group.title,
                folderCount = group.sessions.size, folderCollapsed = collapsed,
            ),
        )
        if (!collapsed) {
            val visible = codexFolderVisibleCount(group.sessions.size, folderRevealPages[group.projectPath] ?: 0, searching)
            group.sessions.take(visible).forEach(::session)
            // A collapsed folder adds neither session rows nor ShowMore. An open one adds ShowMore
            // only while rows are still hidden.
            if (visible < group.sessions.size) {
                add(CodexSidebarPaintRow("more-${group.projectPath}", CodexSidebarPaintRow.Kind.ShowMore, folderPath = group.projectPath))
            }
        }
    }
    if (sections.archived.isNotEmpty()) {
        add(CodexSidebarPaintRow("section-archived", CodexSidebarPaintRow.Kind.SectionLabel))
        sections.archived.forEach(::session)
    }
}

/** Stores which folders are collapsed, as one JSON object of path to flag. */
internal fun persistCollapsed(prefs: SharedPreferences, collapsed: SnapshotStateMap<String, Boolean>) {
    // toMap copies the snapshot map before it is turned into JSON. apply writes asynchronously.
    prefs.edit().putString(COLLAPSED_KEY, JSONObject(collapsed.toMap() as Map<*, *>).toString()).apply()
}

/**
 * The return inside runCatching leaves the whole function when nothing is stored. Any parse error
 * falls back to an empty map, and a value that is not a boolean reads as false through optBoolean.
 */
private fun loadCollapsed(prefs: SharedPreferences): Map<String, Boolean> = runCatching {
    val json = JSONObject(prefs.getString(COLLAPSED_KEY, null) ?: return emptyMap())
    json.keys().asSequence().associateWith { json.optBoolean(it) }
}.getOrDefault(emptyMap())

private const val CODEX_FOLDER_PREFS = "codex_sidebar_folders"
private const val COLLAPSED_KEY = "collapsed"
/**
 * These action strings link the row menu to handleAction, so both sides must use the same values.
 */
private const val ACTION_RENAME = "rename"
private const val ACTION_ARCHIVE = "archive"
private const val ACTION_UNARCHIVE = "unarchive"
