package com.belmevo.app.ui.cc

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belmevo.app.data.model.CCSession
import com.belmevo.app.ui.theme.QuanemexColors
import com.belmevo.app.util.L10n
import androidx.compose.material3.AlertDialog
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.belmevo.app.data.remote.QuanemexCloudAPI
import androidx.compose.material3.TextButton
import androidx.compose.ui.text.font.FontFamily
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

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
            if (selectedSession.value != null) {
                // Clearing the selection returns the body to SessionList.
                IconButton(onClick = { selectedSession.value = null }) {
                    Text("<", color = QuanemexColors.textPrimary, fontSize = 16.sp)
                }
            }
            val title = selectedSession.value?.displayName ?: L10n.ccTitle
            // The 4dp start inset applies only when no back button precedes the title.
            Text(
                title,
                modifier = Modifier
                    .weight(1f)
                    .padding(start = if (selectedSession.value == null) 4.dp else 0.dp),
                color = QuanemexColors.textPrimary,
                fontSize = 17.sp,
                maxLines = 1,
            )
            // The picker button appears only on the list view, with the sidebar shown and at least
            // one session.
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
            // hasPendingNotice is true for any non-null pendingFlag, including false.
            SessionList(
                list = sessions.value,
                showSidebar = showSidebar.value,
                hasPendingNotice = pendingFlag.value != null,
                selecting = selecting.value,
                onIdleTap = { s ->
                    transcriptSession.value = s
                },
                onSelect = { s ->
                    if (s.status == "idle") {
                        // Idle sessions do not open the transcript pane here; only the title and
                        // the key/cwd pair are set for whatever observes them.
                        titleText.value = s.displayName
                        keyCwd.value = s.key to s.cwd
                    } else {
                        // Any other status switches the body to TranscriptPane and starts loading
                        // that session's transcript by key.
                        selectedSession.value = s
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
        // On pick, the sheet closes and the literal key "new" is paired with the chosen cwd, so
        // new sessions are told apart by key.
        NewSessionFolderPickerSheet(
            onDismiss = { pickerOpen.value = false },
            onPick = { cwd ->
                pickerOpen.value = false
                titleText.value = L10n.ccNewSession
                keyCwd.value = "new" to cwd
            },
        )
    }
    // Read into a local so the null check smart-casts; closing the sheet sets the state back to
    // null.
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
    listDir: suspend (String) -> QuanemexCloudAPI.CCDirListing,
    onPick: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    // Listings are cached per path and survive recomposition, so revisiting a folder can reuse an
    // earlier result; this map is shared with navigation and content.
    val cache: SnapshotStateMap<String, QuanemexCloudAPI.CCDirListing> = remember { mutableStateMapOf() }
    val currentPath: MutableState<String> = remember { mutableStateOf("") }
    val parent: MutableState<String?> = remember { mutableStateOf(null) }
    val entries: MutableState<List<QuanemexCloudAPI.CCDirEntry>> = remember { mutableStateOf(emptyList()) }
    val homePath: MutableState<String?> = remember { mutableStateOf(null) }
    val loading: MutableState<Boolean> = remember { mutableStateOf(false) }
    val errorText: MutableState<String?> = remember { mutableStateOf(null) }
    // Stays false until a listing has been applied, kept apart from errorText.
    val listedSuccessfully: MutableState<Boolean> = remember { mutableStateOf(false) }

    // Load the starting listing once when the dialog first appears.
    LaunchedEffect(Unit) {
        // A null target is passed because no folder has been chosen yet; recentCwds and homePath
        // go along for picking the first listing.
        folderBrowserNavigate(
            cache, scope, currentPath, parent, entries, listedSuccessfully, loading,
            errorText, listDir, recentCwds, homePath, null,
        )
    }

    val recents = AgentFolderBrowserPolicy.visibleRecents(recentCwds)
    // These state reads run during composition, so the dialog recomposes when homePath or
    // currentPath changes; homePath stays null until set.
    val home = AgentFolderBrowserPolicy.isHome(folderBrowserHomePath(homePath), folderBrowserCurrentPath(currentPath))

    // The confirm button gets the state holder, not its value, so a pick uses the path shown at
    // click time.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { FolderBrowserConfirmButton(onPick, currentPath) },
        dismissButton = { FolderBrowserDismissButton(onDismiss) },
        title = { FolderBrowserTitle(currentPath) },
        text = {
            FolderBrowserContent(
                home, recents, scope, listDir, recentCwds, errorText, onPick, parent,
                currentPath, cache, entries, listedSuccessfully, loading, homePath,
            )
        },
    )
}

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

private fun folderBrowserApply(
    currentPath: MutableState<String>,
    parent: MutableState<String?>,
    entries: MutableState<List<QuanemexCloudAPI.CCDirEntry>>,
    listing: QuanemexCloudAPI.CCDirListing,
) {
    // Path, parent and entries are replaced together from one listing so they always describe the
    // same directory.
    setFolderBrowserCurrentPath(currentPath, listing.path)
    setFolderBrowserParent(parent, listing.parent)
    setFolderBrowserEntries(entries, listing.entries)
}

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
    // A null request (the home folder) is cached under the empty-string key.
    val key = reqPath ?: ""
    val hit = cache[key]
    if (hit != null) {
        folderBrowserApply(currentPath, parent, entries, hit)
        listedSuccessfully.value = true
    } else {
        loading.value = true
        listedSuccessfully.value = false
    }
    // Clears any old banner so it doesn't stay up during the new request.
    errorText.value = null
    scope.launch {
        try {
            val resp = listDir(reqPath)
            cache[key] = resp
            listedSuccessfully.value = true
            // Home is taken only from the first successful null-path listing, so later listings
            // never overwrite it.
            if (homePath.value == null && reqPath == null) homePath.value = resp.path
            folderBrowserApply(currentPath, parent, entries, resp)
        } catch (e: Exception) {
            // A failed refresh still counts as listed when an earlier response for this key is
            // cached, since that copy stays on screen.
            listedSuccessfully.value = cache[key] != null
            // The folder is known if it was cached, or if the path already shown is the one
            // requested (a null request means the path already shown).
            val hasKnownFolder = cache[key] != null ||
                (currentPath.value.isNotEmpty() && (reqPath == null || reqPath == currentPath.value))
            val nowHasEntries = entries.value.isNotEmpty() || currentPath.value.isNotEmpty()
            val hasFallback = cache[key] != null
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
            loading.value = false
        }
    }
}

@Composable
private fun folderBrowserSelectButton(onClick: (String) -> Unit, state: MutableState<String>) {
    TextButton(
        onClick = {
            if (state.value.isNotEmpty()) {
                onClick(state.value)
            }
        },
        enabled = state.value.isNotEmpty(),
    ) {
        folderBrowserBrowseLabel()
    }
}

@Composable
private fun folderBrowserDismissButton(onClick: () -> Unit) {
    TextButton(onClick = onClick) { folderBrowserCancelLabel() }
}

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
