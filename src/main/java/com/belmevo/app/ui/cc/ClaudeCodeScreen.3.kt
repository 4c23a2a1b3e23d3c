package com.belmevo.app.ui.cc

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Folder
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belmevo.app.data.model.CCSession
import com.belmevo.app.ui.theme.QuanemexColors
import com.belmevo.app.util.L10n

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
