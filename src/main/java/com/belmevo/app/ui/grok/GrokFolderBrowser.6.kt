package com.belmevo.app.ui.grok

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.belmevo.app.data.remote.QuanemexCloudAPI
import com.belmevo.app.ui.icons.LucideIcons
import com.belmevo.app.ui.theme.QuanemexColors
import com.belmevo.app.util.L10n
import kotlinx.coroutines.CoroutineScope
import java.time.Instant
import java.time.format.DateTimeParseException

// Scrollable path bar: a root button followed by one button per breadcrumb of the current path.
@Composable private fun PathBar(map: Map<String, Any>, scope: CoroutineScope, onSelect: (Any?, Any?) -> Unit, onClose: () -> Unit, store: GrokProjectStore, rootPath: String, requestId: MutableIntState, selected: MutableState<String>, loading: MutableState<Boolean>, currentPath: MutableState<String>, entries: MutableState<List<QuanemexCloudAPI.CCDirEntry>>, recent: MutableState<List<QuanemexCloudAPI.CCProjectEntry>>, selectedEntry: MutableState<QuanemexCloudAPI.CCDirEntry?>, pendingFolder: MutableState<QuanemexCloudAPI.CCDirEntry?>) {
    // Deep paths can be wider than the screen, so the bar scrolls horizontally instead of
    // clipping.
    Row(
        modifier = Modifier.horizontalScroll(rememberScrollState()),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Passing null instead of a path goes to the root directory.
        IconButton(onClick = {
            navigate(map, scope, requestId, selected, loading, currentPath, entries, recent, onSelect, onClose, selectedEntry, store, rootPath, pendingFolder, null)
        }) { Icon(LucideIcons.house, L10n.grokRootDirectory, tint = DashboardSecondaryDark) }

        GrokProjectPickerPolicy.breadcrumbs(currentPathText(currentPath)).forEach { crumb ->
            Icon(LucideIcons.chevronRight, null, modifier = Modifier.size(14.dp))
            TextButton(
                onClick = {
                    navigate(map, scope, requestId, selected, loading, currentPath, entries, recent, onSelect, onClose, selectedEntry, store, rootPath, pendingFolder, crumb.path)
                },
            ) {
                Text(crumb.name, color = QuanemexColors.textPrimary)
            }
        }
    }
}

@Composable private fun ErrorItem(map: Map<String, Any>, scope: CoroutineScope, onSelect: (Any?, Any?) -> Unit, onClose: () -> Unit, store: GrokProjectStore, rootPath: String, selected: MutableState<String>, requestId: MutableIntState, loading: MutableState<Boolean>, currentPath: MutableState<String>, entries: MutableState<List<QuanemexCloudAPI.CCDirEntry>>, recent: MutableState<List<QuanemexCloudAPI.CCProjectEntry>>, selectedEntry: MutableState<QuanemexCloudAPI.CCDirEntry?>, pendingFolder: MutableState<QuanemexCloudAPI.CCDirEntry?>) {
    // Retry reloads the selected path, not currentPath.
    ProjectRetry(L10n.grokCannotOpenFolder, { navigate(map, scope, requestId, selected, loading, currentPath, entries, recent, onSelect, onClose, selectedEntry, store, rootPath, pendingFolder, selectedPathText(selected)) })
}

@Composable private fun CurrentProjectItem(onOpenProject: () -> Unit, onClose: () -> Unit, onFolderPicked: (String) -> Unit, store: GrokProjectStore, rootPath: String, currentPath: MutableState<String>, loading: MutableState<Boolean>, hasErr: MutableState<Boolean>, folderState: MutableState<QuanemexCloudAPI.CCDirEntry?>, projectState: MutableState<QuanemexCloudAPI.CCProjectEntry?>) {
    // Picking is blocked while a listing is loading or after it failed, so a half-loaded or failed
    // folder cannot be chosen.
    CurrentProjectCard(
        path = currentPathText(currentPath),
        selectable = !isLoading(loading) && !hasError(hasErr),
        onClick = { pick(onOpenProject, onClose, onFolderPicked, folderState, projectState, store, rootPath, currentPathText(currentPath)) },
    )
}

// Lazy-list key of a folder row.
private fun folderKey(entry: QuanemexCloudAPI.CCDirEntry): Any = "folder:${entry.path}"

/**
 * Builds one record per session, so several sessions in the same cwd give several records. Times
 * are Unix seconds as a Double.
 */
private fun projectRecords(sessions: List<QuanemexCloudAPI.GrokSession>): List<GrokProjectRecord> = sessions.map { session ->
    GrokProjectRecord(
        path = session.cwd,
        lastActiveUnix = (session.lastActiveAt ?: session.updatedAt)?.let {
            try {
                // Keeps fractional seconds. For example, "1970-01-01T00:00:01.500Z" parses to 1500
                // ms, which becomes 1.5.
                Instant.parse(it).toEpochMilli() / 1_000.0
            } catch (_: DateTimeParseException) {
                0.0
            }
        } ?: 0.0,
        sourceDeviceId = session.sourceDeviceId.orEmpty(),
    )
}
