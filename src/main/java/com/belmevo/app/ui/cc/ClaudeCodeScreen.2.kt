package com.belmevo.app.ui.cc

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
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belmevo.app.data.remote.QuanemexCloudAPI
import com.belmevo.app.ui.theme.QuanemexColors
import com.belmevo.app.util.L10n
import kotlinx.coroutines.CoroutineScope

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
