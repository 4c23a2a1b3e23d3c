package com.belmevo.app.ui.grok

import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import com.belmevo.app.data.remote.QuanemexCloudAPI
import com.belmevo.app.ui.theme.QuanemexColors

// Entry composable of the Grok folder browser. It keeps the browser's state, starts the
// project refresh for the account, and shows the bottom sheet with the folder picker.
@Composable
fun GrokFolderBrowser(
    currentCwd: String,
    currentSource: String,
    sessions: List<QuanemexCloudAPI.GrokSession>,
    currentSessionKey: String,
    accountId: String,
    accountIsCurrent: () -> Boolean,
    loadProjects: suspend () -> QuanemexCloudAPI.GrokSessionsResult,
    listDir: suspend (String) -> QuanemexCloudAPI.CCDirListing,
    onPick: (cwd: String) -> Unit,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    val store = remember { GrokProjectStore(context) }

    // Resolved only on first composition; later changes to currentSource or sessions do not
    // re-resolve it.
    val initialSource = remember {
        GrokProjectPickerPolicy.resolveSource(
            current = currentSource,
            lastUsed = store.lastSource(accountId),
            discovered = projectRecords(sessions)
        )
    }
    val source = remember { mutableStateOf(initialSource) }
    // Computed once: cached projects for the initial source are merged with those derived from
    // sessions, then ranked for that source.
    val snapshot = remember {
        val cached = store.load(accountId, source.value)
        mutableStateOf(
            cached.copy(
                projects = GrokProjectPickerPolicy.ranked(
                    cached.projects + projectRecords(sessions),
                    source.value
                )
            )
        )
    }
    // Prefers the current session's non-empty cwd, otherwise falls back to currentCwd, which may
    // itself be empty.
    val explicitProjectPath = remember {
        mutableStateOf(
            sessions.firstOrNull { it.key == currentSessionKey }?.cwd?.takeIf { it.isNotEmpty() } ?: currentCwd
        )
    }
    // Starts equal to the selected source, so the session path is active until the user picks
    // another source.
    val explicitProjectSource = remember { mutableStateOf(initialSource) }
    // The session's path only counts as the active project while its source is selected.
    val activeProjectPath = explicitProjectPath.value.takeIf {
        it.isNotEmpty() && source.value == explicitProjectSource.value
    }
    val activeProjectKey = activeProjectPath?.let(GrokProjectPickerPolicy::normalized)
    val filter = remember { mutableStateOf("") }
    val showAllProjects = remember { mutableStateOf(false) }
    val refreshing = remember { mutableStateOf(false) }
    val refreshFailed = remember { mutableStateOf(false) }
    val directoryMode = remember { mutableStateOf(false) }
    val currentDir = remember { mutableStateOf("") }
    val entries = remember { mutableStateOf<List<QuanemexCloudAPI.CCDirEntry>>(emptyList()) }
    val dirLoading = remember { mutableStateOf(false) }
    val loadingProjectKey = remember { mutableStateOf(false) }
    val runtimePath = remember { mutableStateOf<String?>(null) }
    val generation = remember { mutableIntStateOf(0) }
    // A plain map rather than state, so writing to it never triggers recomposition.
    val cache = remember { mutableMapOf<String, QuanemexCloudAPI.CCDirListing>() }
    val scope = rememberCoroutineScope()
    val projectSnapshot = snapshot.value
    val filterText = filter.value
    val sections = (GrokProjectPickerPolicy.sections(projectSnapshot,activeProjectKey,filterText))

        // Keyed on accountId, so switching accounts cancels the running refresh and starts a new
        // one; recompositions for the same account do not restart it.
        LaunchedEffect(accountId) {
        refreshProjects(loadProjects,accountIsCurrent, store, accountId, cache, refreshing, source, generation, snapshot, currentDir, entries, dirLoading, directoryMode, currentSessionKey, explicitProjectPath, explicitProjectSource, refreshFailed)
    }

        // Skipping the partial state makes the sheet open fully expanded.
        val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
        ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = QuanemexColors.background
    ) {

        sheetContent(activeProjectKey,accountIsCurrent, store, accountId, onDismiss, onPick, scope, loadProjects, cache, currentSessionKey, sections, listDir, snapshot, source, filter, refreshFailed, refreshing, generation, currentDir, entries, dirLoading, directoryMode, explicitProjectPath, explicitProjectSource, showAllProjects, runtimePath, loadingProjectKey)
    }
}
