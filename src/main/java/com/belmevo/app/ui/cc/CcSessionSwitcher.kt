/*
 * Builds the bottom-sheet session picker for Claude or Codex sessions. makeSessionFolderGroups
 * splits the session list into per-project groups with alive and closed members and orders those
 * groups. CcSessionSwitcherDialog lays the groups out in a lazy list, and each group is drawn by
 * FolderSection, whose rows come from SessionRow. The dialog owns all UI state: which folders are
 * collapsed or show closed sessions, which session is being renamed, and the pull-to-refresh
 * status. Tapping a row calls onPick, and a long press opens the rename dialog.
 */
package com.belmevo.app.ui.cc

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.belmevo.app.data.model.AgentWorkContext
import com.belmevo.app.data.model.CCSession
import com.belmevo.app.ui.icons.LucideIcons
import com.belmevo.app.ui.session.AgentSessionSheet
import com.belmevo.app.ui.session.SessionListRefreshBanner
import com.belmevo.app.ui.session.SessionListRefreshStatus
import com.belmevo.app.ui.session.SessionSwitcherHeader
import com.belmevo.app.ui.session.AgentSwitcherNewSessionRow
import com.belmevo.app.ui.theme.QuanemexColors
import com.belmevo.app.util.L10n

import java.util.Locale

import kotlinx.coroutines.launch

/**
 * Fixed blue used both for the dot and for the badge of a session that is open in an external
 * terminal, so the two always match.
 */
private val CC_BLUE = Color(0xFF4078F2)

/**
 * Non-Codex mode matches the current session by key and shows it in its own section ahead of the
 * folders, where it is left out of the folder groups. Codex mode keeps it inside its folder, which
 * sorts first. remoteCurrentSession, when supplied, becomes the first list item and hides the
 * header's new-session icon. The list-row new-session entry is still shown, driven only by
 * allowsNewSession.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CcSessionSwitcherDialog(
    sessions: List<CCSession>,
    title: String,
    bridgeOnline: Boolean,
    isCodex: Boolean = false,
    confirmedOffline: Boolean = false,
    currentKey: String = "",
    onPick: (CCSession) -> Unit,
    onRename: suspend (CCSession, String) -> Result<CCSession>,
    onNewSession: () -> Unit,
    onDismiss: () -> Unit,
    onRefresh: (suspend () -> Boolean)? = null,
    workContext: AgentWorkContext? = null,
    allowsNewSession: Boolean = true,
    remoteCurrentSession: (@Composable () -> Unit)? = null,
) {
    // Keyed by project string, and a missing entry means false. So every folder starts expanded,
    // and the state survives list updates while the project string stays the same.
    val collapsedFolders = remember { mutableStateMapOf<String, Boolean>() }
    // Same keying as collapsedFolders, so each folder's closed sessions start hidden until
    // toggled.
    val deadShownFolders = remember { mutableStateMapOf<String, Boolean>() }
    // Non-null while the rename dialog is open. A long press on any row sets it, and dismissing
    // the dialog resets it to null.
    var renameSession by remember { mutableStateOf<CCSession?>(null) }
    // The MutableState holder is kept alongside the delegated var so that runRefresh receives the
    // holder itself rather than a snapshot of its value.
    val refreshStatusState = remember { mutableStateOf<SessionListRefreshStatus?>(null) }
    var refreshStatus by refreshStatusState
    val refreshScope = rememberCoroutineScope()
    // Remembered only against onRefresh and the scope, but refreshStatus is read through state
    // when the lambda runs, so it always sees the current status rather than the one captured at
    // creation.
    val startRefresh: () -> Unit = remember(onRefresh, refreshScope) {
        {
            // A refresh starts only when a callback exists and no status is showing. Any non-null
            // status, not just Syncing, blocks another pull until it is cleared.
            if (onRefresh != null && refreshStatus == null) {
                refreshScope.launch {
                    runRefresh(onRefresh, refreshStatusState)
                }
            }
        }
    }

    // Codex sessions are never dimmed, even when the bridge is confirmed offline.
    val showOfflineDim = confirmedOffline && !isCodex
    // 按项目目录分组
    val folderGroups = remember(sessions, isCodex, currentKey, showOfflineDim) {
        // Recomputed whenever the list, mode, current key or dim flag changes. The dim flag
        // matters because offline mode moves every session into the alive list.
        makeSessionFolderGroups(sessions, isCodex, currentKey, offline = showOfflineDim)
    }

    // Current session is matched by key only; Codex keeps it inside its folder group.
    val currentSession = remember(sessions, currentKey, isCodex) {
        // Returning null here keeps Codex from rendering a separate current-session section,
        // because its current session already appears in the first folder group.
        if (isCodex) return@remember null
        sessions.firstOrNull { it.key == currentKey }
    }

    AgentSessionSheet(onDismiss = onDismiss) {
        Column(
            modifier = Modifier.fillMaxSize().background(QuanemexColors.background),
            verticalArrangement = Arrangement.Top,
        ) {
            SessionSwitcherHeader(
                title = title,
                onDismiss = onDismiss,
                subtitle = workContext?.displayLabel,
            ) {
                // The header icon is clickable whether or not the bridge is online, unlike the
                // list row below, which is enabled only when bridgeOnline is true.
                if (allowsNewSession && remoteCurrentSession == null) Icon(
                    LucideIcons.AutoMirrored.messageSquare, L10n.ccNewSession,
                    tint = QuanemexColors.accent, modifier = Modifier.size(18.dp).clickable(onClick = onNewSession),
                )
            }

            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                // The spinner shows only for Syncing; other non-null statuses appear through the
                // banner alone.
                PullToRefreshBox(
                    isRefreshing = refreshStatus == SessionListRefreshStatus.Syncing,
                    onRefresh = startRefresh,
                    modifier = Modifier.fillMaxSize(),
                ) {
                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(16.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        // The fixed key keeps the remote slot's state stable as the items below it
                        // change.
                        if (remoteCurrentSession != null) {
                            item(key = "remote-current") {
                                remoteCurrentSession()
                            }
                        }

                        // Bridge 状态指示器
                        item {
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clip(RoundedCornerShape(8.dp))
                                    .background(QuanemexColors.surface)
                                    .padding(12.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Box(
                                    modifier = Modifier
                                        .size(8.dp)
                                        .clip(CircleShape)
                                        .background(if (bridgeOnline) QuanemexColors.success else QuanemexColors.textTertiary),
                                )
                                Spacer(modifier = Modifier.width(8.dp))
                                Text(
                                    text = if (bridgeOnline) L10n.ccBridgeOnline else L10n.ccBridgeOffline,
                                    color = QuanemexColors.textSecondary, fontSize = 12.sp,
                                )
                            }
                        }

                        // The row is still added while the bridge is offline, just disabled.
                        if (allowsNewSession) {
                            item {
                                AgentSwitcherNewSessionRow(
                                    title = L10n.ccNewSession,
                                    enabled = bridgeOnline,
                                    onClick = onNewSession,
                                )
                            }
                        }

                        // Current session（单独一段，行尾对勾 + 专业蓝点在 SessionRow 内）
                        if (currentSession != null) {
                            // Header item for the separate current-session section, emitted only
                            // in non-Codex mode when a session matches currentKey.
                            item(content = `ComposableSingletons$CcSessionSwitcher`.currentSessionHeader)
                            item {
                                SessionRow(
                                    currentSession, isCurrent = true, isCodex, showOfflineDim, onPick,
                                    onRename = { renameSession = it },
                                )
                            }
                        }

                        // The empty-state item appears only when there are no groups and no
                        // separated current session. A lone current session therefore suppresses
                        // it.
                        if (folderGroups.isEmpty() && currentSession == null) {
                            item(content = `ComposableSingletons$CcSessionSwitcher`.noSessionsItem)
                        } else {
                            // Project strings are unique because they come from groupBy, so they
                            // are safe as lazy-list keys.
                            items(folderGroups, key = { it.project }) { group ->
                                FolderSection(
                                    group = group,
                                    collapsed = collapsedFolders[group.project] == true,
                                    deadShown = deadShownFolders[group.project] == true,
                                    currentKey = currentKey,
                                    isCodex = isCodex,
                                    offline = showOfflineDim,
                                    onToggleCollapse = {
                                        collapsedFolders[group.project] = collapsedFolders[group.project] != true
                                    },
                                    onToggleDead = {
                                        deadShownFolders[group.project] = deadShownFolders[group.project] != true
                                    },
                                    onPick = onPick,
                                    onRename = { renameSession = it },
                                )
                            }
                        }
                    }
                }
                // Drawn after the refresh box inside the same Box, so the banner overlays the top
                // of the list instead of pushing it down.
                refreshStatus?.let { status ->
                    SessionListRefreshBanner(
                        status = status,
                        modifier = Modifier
                            .align(Alignment.TopCenter)
                            .padding(top = 10.dp),
                    )
                }
            }

            // The engine follows the dialog mode, not the session, so every rename in a Codex
            // picker goes through the Codex engine.
            renameSession?.let { session ->
                val engine = if (isCodex) AgentSessionRenameEngine.Codex else AgentSessionRenameEngine.Claude
                AgentSessionRenameDialog(
                    engine = engine,
                    session = session,
                    onDismiss = { renameSession = null },
                    rename = onRename,
                )
            }
        }
    }
}

/**
 * Renders one project as a clickable header with a chevron, the project string and the total
 * session count. When expanded, it shows the alive rows, then a toggle for closed sessions and, if
 * that toggle is open, the closed rows. The rows of one group share a single rounded surface,
 * separated by dividers.
 */
@Composable
internal fun FolderSection(
    group: SessionFolderGroup,
    collapsed: Boolean,
    deadShown: Boolean,
    currentKey: String,
    isCodex: Boolean,
    offline: Boolean,
    onToggleCollapse: () -> Unit,
    onToggleDead: () -> Unit,
    onPick: (CCSession) -> Unit,
    onRename: (CCSession) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // The count in the header includes closed sessions. For example, 2 alive and 3 closed
        // shows 5.
        val total = group.alive.size + group.dead.size
        // Folder header — 点击折叠/展开整个项目段
        Row(
            modifier = Modifier.fillMaxWidth().clickable(onClick = onToggleCollapse),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                if (collapsed) LucideIcons.AutoMirrored.chevronRight else LucideIcons.chevronDown, null,
                tint = QuanemexColors.textTertiary, modifier = Modifier.size(16.dp),
            )
            Spacer(modifier = Modifier.width(4.dp))
            Text(
                group.project,
                color = QuanemexColors.textTertiary,
                fontSize = 11.sp, fontFamily = FontFamily.Monospace,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f),
            )
            Spacer(modifier = Modifier.width(6.dp))
            Text("$total", color = QuanemexColors.textTertiary, fontSize = 10.sp)
        }

        // Collapsing hides both the alive rows and the closed-session toggle; only the header
        // stays.
        if (!collapsed) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(8.dp))
                    .background(QuanemexColors.surface),
            ) {
                // 活跃 sessions
                group.alive.forEachIndexed { i, cc ->
                    SessionRow(cc, isCurrent = cc.key == currentKey, isCodex, offline, onPick, onRename = onRename)
                    // A divider goes after every alive row except the last, unless closed sessions
                    // follow. With 3 alive and 0 closed, dividers come after rows 0 and 1; with 3
                    // alive and 1 closed, row 2 also gets one to separate it from the toggle.
                    if (i < group.alive.size - 1 || group.dead.isNotEmpty()) {
                        HorizontalDivider(color = QuanemexColors.divider, thickness = 0.5.dp, modifier = Modifier.padding(start = 12.dp))
                    }
                }

                // 已关闭 sessions 折叠
                if (group.dead.isNotEmpty()) {
                    // 折叠 toggle header
                    Row(
                        modifier = Modifier.fillMaxWidth().clickable(onClick = onToggleDead).padding(horizontal = 12.dp, vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(
                            if (deadShown) LucideIcons.chevronDown else LucideIcons.AutoMirrored.chevronRight, null,
                            tint = QuanemexColors.textTertiary, modifier = Modifier.size(16.dp),
                        )
                        Spacer(modifier = Modifier.width(6.dp))
                        Text(
                            if (deadShown) L10n.ccHideClosed else L10n.ccShowClosed(group.dead.size),
                            color = QuanemexColors.textSecondary, fontSize = 12.sp,
                        )
                    }

                    // Each closed row is preceded by its own divider, which separates the first
                    // one from the toggle row above it.
                    if (deadShown) {
                        group.dead.forEach { cc ->
                            HorizontalDivider(color = QuanemexColors.divider, thickness = 0.5.dp, modifier = Modifier.padding(start = 12.dp))
                            SessionRow(cc, isCurrent = cc.key == currentKey, isCodex, offline, onPick, onRename = onRename)
                        }
                    }
                }
            }
        }
    }
}

/**
 * Codex uses its app-sync flag and Claude uses live sync. SessionRow uses this to choose the green
 * Live Sync dot and badge.
 */
fun sessionIsSynced(session: CCSession, isCodex: Boolean): Boolean =
    if (isCodex) session.isCodexAppSynced else session.isLiveSync

/**
 * When a badge is already shown, the status word is dropped to avoid repeating the state. For
 * example, status "running" with 7 messages and no badge gives the running label, a dot, then the
 * count text; with a badge it gives only the count text.
 */
fun codexSessionListMetaText(status: String, totalMessages: Int, hasSemanticBadge: Boolean): String {
    val countPart = L10n.codexSessionListMessageCount(totalMessages)
    // Any status other than running or pending also yields the count alone.
    if (hasSemanticBadge) return countPart
    return when (status) {
        "running" -> "${L10n.codexRunning} · $countPart"
        "pending" -> "${L10n.codexPending} · $countPart"
        else -> countPart
    }
}

/** Codex 下 Codex.app 打开或外接终端占用也算活跃；两者都认 LiveSync 与 running/pending。 */
fun sessionPickerIsAlive(session: CCSession, isCodex: Boolean): Boolean {
    // Codex also counts as alive when the desktop app has the session open or an external terminal
    // holds it. Claude ignores both of those flags here.
    if (isCodex) {
        return session.isCodexDesktopAppOpen || session.isLiveSync || session.isExternalOpen ||
            session.status == "running" || session.status == "pending"
    }
    return session.isLiveSync || session.status == "running" || session.status == "pending"
}

/** 按项目目录把会话分组；非 Codex 时当前会话单独展示，不进分组。 */
fun makeSessionFolderGroups(
    sessions: List<CCSession>,
    isCodex: Boolean,
    currentKey: String,
    offline: Boolean = false,
): List<SessionFolderGroup> {
    // Non-Claude keys are left untouched, so blank or padded cwd values in Claude mode form their
    // own groups. Codex trims the cwd and falls back to the trimmed projectPath, then to a
    // localized placeholder. For example, a cwd of " /a " becomes "/a".
    fun projectKey(session: CCSession): String {
        if (!isCodex) return session.cwd
        return session.cwd.trim().ifEmpty {
            session.projectPath.trim().ifEmpty {
                if (L10n.isZh) "无项目目录" else "No project folder"
            }
        }
    }

    // updatedAt values are compared as plain strings. A group where none is set gets an empty
    // string, which sorts last under a descending order.
    fun recency(group: SessionFolderGroup): String =
        (group.alive + group.dead).mapNotNull { it.updatedAt }.maxOrNull() ?: ""

    // Computed from the full list before filtering, so containsCurrent is set even in Claude mode,
    // where the current session itself is removed from the groups.
    val currentProject = sessions.firstOrNull { it.key == currentKey }?.let { projectKey(it) }
    // In Claude mode, removing the current session here is what stops it from appearing twice
    // alongside its separate section.
    val source = if (isCodex) sessions else sessions.filter { it.key != currentKey }
    val groups = source.groupBy { projectKey(it) }.map { (project, items) ->
        val sorted = items.sortedByDescending { it.updatedAt ?: "" }
        // In offline mode every session counts as alive and the closed list is empty, because
        // liveness flags cannot be trusted then. Within each list, the most recently updated
        // session comes first.
        val alive = if (offline) sorted else sorted.filter { sessionPickerIsAlive(it, isCodex) }
        val dead = if (offline) emptyList() else sorted.filter { !sessionPickerIsAlive(it, isCodex) }
        SessionFolderGroup(project, alive, dead, currentProject == project)
    }
    // Codex order is: the folder holding the current session, then the most recent activity, then
    // groups with any alive session, then the project name compared case-insensitively as a final
    // tiebreak.
    if (isCodex) {
        return groups.sortedWith(
            compareByDescending<SessionFolderGroup> { it.containsCurrent }
                .thenByDescending { recency(it) }
                .thenByDescending { it.alive.isNotEmpty() }
                .thenBy { it.project.lowercase(Locale.ROOT) },
        )
    }
    // Claude order only puts groups with alive sessions ahead, then sorts by recency. Groups tied
    // on both keep their groupBy order, since sortedWith is stable.
    return groups.sortedWith(
        compareByDescending<SessionFolderGroup> { it.alive.isNotEmpty() }
            .thenByDescending { recency(it) },
    )
}

@Composable
private fun SessionRow(
    cc: CCSession,
    isCurrent: Boolean,
    isCodex: Boolean,
    offline: Boolean,
    onPick: (CCSession) -> Unit,
    onRename: (CCSession) -> Unit,
) {
    // Offline forces every state flag off, so a dimmed list shows no badges and a grey dot
    // whatever the session reports.
    val isSynced = !offline && sessionIsSynced(cc, isCodex)
    val isExt = !offline && cc.isExternalOpen
    val isActive = isSynced || isExt
    // 绿点=Live Sync；蓝点=外部终端；其余按 running/pending 语义色
    val dotColor = when {
        // Dot priority runs from top to bottom. A session that is both synced and externally open
        // shows green, and an unsynced running session also shows green.
        offline -> QuanemexColors.textTertiary
        isSynced -> QuanemexColors.success
        isExt -> CC_BLUE
        cc.status == "running" -> QuanemexColors.success
        cc.status == "pending" -> QuanemexColors.warning
        else -> QuanemexColors.textTertiary
    }
    // Claude rows always get a label when online, falling back to idle, so the message-count line
    // always has a status prefix unless offline.
    val statusLabel = if (offline) {
        ""
    } else {
        when (cc.status) {
            "running" -> L10n.ccRunning
            "pending" -> L10n.ccPending
            else -> L10n.ccIdle
        }
    }
    // A tap picks the session and a long press opens rename. Both act on the whole padded row.
    Row(
        modifier = Modifier.fillMaxWidth()
            .combinedClickable(onLongClick = { onRename(cc) }, onClick = { onPick(cc) })
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(modifier = Modifier.size(9.dp).clip(CircleShape).background(dotColor))
        Spacer(modifier = Modifier.width(10.dp))
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(
                text = if (isCodex) cc.codexSidebarTitle else cc.displayName,
                color = QuanemexColors.textPrimary,
                fontSize = 14.sp,
                maxLines = 2, overflow = TextOverflow.Ellipsis,
            )
            // Only one badge is shown, with sync taking precedence over external open, matching
            // the dot order above.
            if (isSynced) {
                SessionStateBadge(
                    text = if (isCodex) L10n.codexBadgeLiveSync else L10n.ccBadgeLiveSync,
                    color = QuanemexColors.success,
                )
            } else if (isExt) {
                SessionStateBadge(
                    text = if (isCodex) L10n.codexBadgeExternalOpenTerminal else L10n.ccBadgeExternalOpenTerminal,
                    color = CC_BLUE,
                )
            }
            Text(
                text = if (isCodex) {
                    // isActive is passed as hasSemanticBadge so that the meta line drops running
                    // or pending exactly when a badge above already describes the state.
                    codexSessionListMetaText(
                        status = cc.status,
                        totalMessages = cc.totalMessages,
                        hasSemanticBadge = isActive,
                    )
                } else {
                    // Example: status "pending" with 3 messages gives the pending label, " · ", "3
                    // ", then the messages label. Offline leaves only "3 " plus the label.
                    val prefix = if (statusLabel.isNotEmpty()) "$statusLabel · " else ""
                    prefix + "${cc.totalMessages} " + L10n.ccMessages
                },
                color = QuanemexColors.textTertiary, fontSize = 11.sp,
            )
        }
        Spacer(modifier = Modifier.width(6.dp))
        // 当前行标 accent 色对勾（sheet current 标记）；非当前仍是轮廓气泡
        Icon(
            if (isCurrent) LucideIcons.circleCheck else LucideIcons.AutoMirrored.messageSquare, null,
            tint = QuanemexColors.accent,
            modifier = Modifier.size(if (isCurrent) 18.dp else 16.dp),
        )
    }
}

/**
 * Pill-shaped label whose background is its own text color at 12% alpha, so each badge tints to
 * match its dot color.
 */
@Composable
private fun SessionStateBadge(
    text: String,
    color: Color,
) {
    Text(
        text = text,
        modifier = Modifier
            .clip(RoundedCornerShape(50))
            .background(color.copy(alpha = 0.12f))
            .padding(horizontal = 6.dp, vertical = 2.dp),
        color = color,
        fontSize = 10.sp,
    )
}
