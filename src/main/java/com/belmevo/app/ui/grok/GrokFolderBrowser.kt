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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belmevo.app.util.L10n
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Search
import androidx.compose.ui.graphics.Color
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.MutableState
import com.belmevo.app.ui.icons.LucideIcons
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.MutableIntState
import kotlinx.coroutines.CoroutineScope
import java.time.Instant
import java.time.format.DateTimeParseException
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.res.stringResource
import com.belmevo.app.R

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

/** Project folder picker. */
@Composable
fun GrokProjectFoldersScreen(
    accountId: String,
    homePath: String?,
    initialPath: String?,
    listDir: suspend (String?) -> QuanemexCloudAPI.CCDirListing,
    isAccountCurrent: () -> Boolean = { true },
    onBack: () -> Unit
) {
    GrokFolderBrowser(
        accountId = accountId,
        homePath = homePath,
        initialPath = initialPath,
        initialSnapshot = null,
        initialSource = "settings",
        title = "Projects",
        subtitle = "Remember your Grok directories",
        actionTitle = null,
        listDir = listDir,
        isAccountCurrent = isAccountCurrent,
        onCancel = onBack,
        onPicked = {},
        backDirection = GrokChromeBackDirection.Leading
    )
}

@Composable
private fun GrokFolderBrowser(
    accountId: String,
    homePath: String?,
    initialPath: String?,
    initialSnapshot: GrokProjectSnapshot?,
    initialSource: String,
    title: String,
    subtitle: String,
    actionTitle: String?,
    listDir: suspend (String?) -> QuanemexCloudAPI.CCDirListing,
    isAccountCurrent: () -> Boolean,
    onCancel: () -> Unit,
    onPicked: (String) -> Unit,
    backDirection: GrokChromeBackDirection
) {
    val latestIsAccountCurrent = rememberUpdatedState(isAccountCurrent)
    // Reads the latest callback through rememberUpdatedState, so coroutines started earlier still
    // check against the current account.
    val accountIsCurrent: () -> Boolean = { latestIsAccountCurrent.value() }
    val context = LocalContext.current
    val store = remember { GrokProjectStore(context.applicationContext) }
    var snapshot by remember(accountId) {
        mutableStateOf(
            initialSnapshot ?: GrokProjectStore(context.applicationContext).load(accountId, initialSource)
        )
    }
    var currentSource by remember(accountId) { mutableStateOf(initialSource) }
    var filter by remember { mutableStateOf("") }
    var searchActive by remember { mutableStateOf(false) }
    var showRecentsPicker by remember { mutableStateOf(false) }
    var externalMenuOpen by remember { mutableStateOf(false) }
    var renaming by remember { mutableStateOf(false) }
    var showHidden by remember { mutableStateOf(false) }
    var currentPath by remember { mutableStateOf(initialPath) }
    var requestedPath by remember { mutableStateOf(initialPath) }
    var entries by remember { mutableStateOf<List<QuanemexCloudAPI.CCDirEntry>>(emptyList()) }
    var isLoading by remember { mutableStateOf(false) }
    var folderFailed by remember { mutableStateOf(false) }
    var navigationGeneration by remember { mutableIntStateOf(0) }
    // The cache is rebuilt when the account or home path changes, so listings never carry across
    // accounts.
    val directoryCache = remember(accountId, homePath) {
        mutableMapOf<String, QuanemexCloudAPI.CCDirListing>()
    }
    val scope = rememberCoroutineScope()

    fun persist() {
        if (accountIsCurrent()) {
            store.save(snapshot, accountId, currentSource)
        }
    }

    fun pick(path: String) {
        // If the account changed, cancel instead of recording the pick under the wrong account.
        if (!accountIsCurrent()) { onCancel(); return }
        // Time in seconds as a Double, e.g. 1500 ms becomes 1.5.
        snapshot = snapshot.recordSelection(path, currentSource, System.currentTimeMillis() / 1000.0)
        persist()
        onPicked(path)
    }

    fun togglePin(path: String) {
        snapshot = snapshot.togglePin(path)
        persist()
    }

    fun navigate(path: String?) {
        // Each navigation takes a new generation, and results from older requests are ignored.
        navigationGeneration += 1
        val generation = navigationGeneration
        requestedPath = path
        folderFailed = false
        // A null path is cached under the empty-string key.
        val key = path.orEmpty()
        // A cached listing is shown at once while the fresh request still runs, so isLoading stays
        // true.
        directoryCache[key]?.let {
            currentPath = it.path
            entries = it.entries
        }
        isLoading = true
        scope.launch {
            try {
                val listing = listDir(path)
                // Drop results from superseded navigations or from a previous account.
                if (generation != navigationGeneration || !accountIsCurrent()) return@launch
                directoryCache[key] = listing
                currentPath = listing.path
                entries = listing.entries
                snapshot = snapshot.copy(currentPath = listing.path)
                persist()
            } catch (cancelled: CancellationException) {
                // Rethrown so cancellation of the composition's scope is not reported as a folder
                // failure.
                throw cancelled
            } catch (_: Exception) {
                if (generation == navigationGeneration && accountIsCurrent()) folderFailed = true
            } finally {
                // Only the latest navigation clears the spinner, so a superseded request finishing
                // late cannot hide loading for a newer one.
                if (generation == navigationGeneration) isLoading = false
            }
        }
    }

}

/**
 * This bottom sheet picks a project folder from the current project, pinned and recent paths, a
 * new folder under homeDir, or a browsed cloud directory.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun GrokFolderBrowser(
    store: GrokProjectStore,
    userId: String,
    currentProjectPath: String?,
    homeDir: String,
    projectLabels: Map<String, String>,
    pinnedPaths: List<String>,
    recentPaths: List<String>,
    onSelect: (String) -> Unit,
    onSessionStarted: () -> Unit,
    onDismiss: () -> Unit,
    refreshProjects: suspend () -> Unit,
    loadCloudDir: suspend (String) -> List<QuanemexCloudAPI.CCDirEntry>,
) {
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val scope = rememberCoroutineScope()

    var searchText by remember { mutableStateOf("") }
    var recentsExpanded by remember { mutableStateOf(false) }
    var folderLoading by remember { mutableStateOf(false) }
    var showCreateFolder by remember { mutableStateOf(false) }
    var showCloudList by remember { mutableStateOf(false) }
    var cloudPath by remember { mutableStateOf("") }
    var cloudDirs by remember { mutableStateOf<List<QuanemexCloudAPI.CCDirEntry>>(emptyList()) }
    var cloudLoading by remember { mutableStateOf(false) }
    var cloudNewFolderOpen by remember { mutableStateOf(false) }
    var selectingPath by remember { mutableStateOf<String?>(null) }
    var selectError by remember { mutableStateOf<String?>(null) }
    var cloudRequestId by remember { mutableIntStateOf(0) }
    var createFolderName by remember { mutableStateOf("") }
    var createFolderError by remember { mutableStateOf<String?>(null) }
    var cloudNewFolderName by remember { mutableStateOf("") }

    // The sections are recomputed on each recomposition from the pinned and recent paths and the
    // search text.
    val sections = GrokProjectPickerPolicy.sections(pinnedPaths, recentPaths, searchText)

    // The callbacks run in this order: select, start the session, then close the sheet.
    // selectingPath is not reset here because the sheet is dismissed.
    fun selectProject(path: String) {
        selectingPath = path
        selectError = null
        onSelect(path)
        onSessionStarted()
        onDismiss()
    }

    // This adds the path as a project without closing the sheet. The label falls back to the last
    // path segment, e.g. "/home/u/app" becomes "app". selectingPath is cleared on success and on
    // failure, and a failure leaves its message in selectError.
    fun addProject(path: String) {
        selectingPath = path
        selectError = null
        scope.launch {
            runCatching { store.addProject(userId, path, projectLabels[path] ?: path.substringAfterLast('/')) }
                .onSuccess { onSessionStarted() }
                .onFailure { selectError = it.message }
            selectingPath = null
        }
    }

    fun openCloudDir(path: String) {
        // A newer request supersedes results of an older one.
        val request = cloudRequestId + 1
        cloudRequestId = request
        cloudPath = path
        cloudLoading = true
        cloudNewFolderOpen = false
        cloudNewFolderName = ""
        scope.launch {
            // A failed load shows as an empty folder rather than an error.
            val entries = runCatching { loadCloudDir(path) }.getOrDefault(emptyList())
            // Only the latest request may write results or clear the spinner. A superseded request
            // leaves cloudLoading set for the newer one to clear.
            if (cloudRequestId == request) {
                cloudDirs = entries
                cloudLoading = false
            }
        }
    }

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(64.dp)
                .padding(horizontal = 20.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            Text(
                text = L10n.grokNewSessionTitle,
                modifier = Modifier.align(Alignment.Center),
                color = QuanemexColors.textPrimary,
                fontSize = 18.sp,
                fontWeight = FontWeight.SemiBold,
            )
            IconButton(onClick = onDismiss, modifier = Modifier.align(Alignment.CenterStart)) {
                Icon(Icons.Outlined.Close, contentDescription = null, tint = QuanemexColors.textPrimary)
            }
        }

        // The weight lets the list take the sheet height left below the fixed 64dp header.
        LazyColumn(
            modifier = Modifier.fillMaxWidth().weight(1f),
            contentPadding = PaddingValues(start = 20.dp, end = 20.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The current project is always listed first, checked, whatever the search text.
            if (currentProjectPath != null) {
                item {
                    FolderRow(
                        displayName = currentProjectPath.substringAfterLast('/'),
                        subtitle = null,
                        detail = currentProjectPath,
                        detailSingleLine = true,
                        isLoading = selectingPath == currentProjectPath,
                        checked = true,
                        onClick = { selectProject(currentProjectPath) },
                    )
                }
            }

            item {
                OutlinedTextField(
                    value = searchText,
                    onValueChange = { searchText = it },
                    leadingIcon = { Icon(Icons.Outlined.Search, contentDescription = null, tint = QuanemexColors.textTertiary) },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedContainerColor = QuanemexColors.surfacePrimary,
                        unfocusedContainerColor = QuanemexColors.surfacePrimary,
                        focusedBorderColor = QuanemexColors.accent,
                        unfocusedBorderColor = QuanemexColors.borderSubtle,
                        cursorColor = QuanemexColors.accent,
                        focusedTextColor = QuanemexColors.textPrimary,
                        unfocusedTextColor = QuanemexColors.textPrimary,
                    ),
                    textStyle = TextStyle(fontSize = 15.sp),
                )
            }

            if (showCreateFolder) {
                item {
                    CreateFolderForm(
                        enabled = !folderLoading,
                        folderName = createFolderName,
                        error = createFolderError,
                        isCreating = folderLoading,
                        onFolderNameChange = {
                            createFolderName = it
                            createFolderError = null
                        },
                        onCreateClick = {
                            val name = createFolderName.trim()
                            if (name.isNotEmpty()) {
                                // The trimEnd avoids a double slash: "/home/u/" plus "proj" gives
                                // "/home/u/proj", and a home of "/" gives "/proj".
                                val path = homeDir.trimEnd('/') + "/" + name
                                scope.launch {
                                    folderLoading = true
                                    val response = runCatching { store.createFolder(userId, path) }
                                    if (response.isSuccess) {
                                        refreshProjects()
                                        // Bumping the request id makes any cloud listing still in
                                        // flight drop its result, so it cannot refill the list
                                        // that is being reset here.
                                        cloudRequestId += 1
                                        cloudPath = ""
                                        cloudDirs = emptyList()
                                        cloudLoading = false
                                        showCloudList = false
                                        createFolderName = ""
                                        showCreateFolder = false
                                        // The project list is refreshed before the new folder is
                                        // added as a project, and the cloud browser is reset so it
                                        // does not show a stale listing.
                                        addProject(path)
                                    } else {
                                        // On failure the form stays open with the message.
                                        // folderLoading is cleared on both paths.
                                        createFolderError = response.exceptionOrNull()?.message
                                    }
                                    folderLoading = false
                                }
                            }
                        },
                    )
                }
            }

            if (sections.pinned.isNotEmpty()) {
                item {
                    HorizontalDivider(color = QuanemexColors.borderSubtle, modifier = Modifier.padding(vertical = 8.dp))
                }
            }

            // The section prefix keeps keys unique across sections when a path is both pinned and
            // recent.
            items(
                sections.pinned,
                key = { "pinned:$it" },
            ) { path ->
                FolderRow(
                    displayName = path.substringAfterLast('/'),
                    subtitle = null,
                    detail = path,
                    detailSingleLine = true,
                    isLoading = selectingPath == path,
                    checked = false,
                    onClick = { selectProject(path) },
                )
            }

            if (sections.recent.isNotEmpty()) {
                item {
                    HorizontalDivider(color = QuanemexColors.borderSubtle, modifier = Modifier.padding(vertical = 8.dp))
                }
            }

            // Collapsed recents show only the first few entries unless searching.
            val visibleRecents = sections.recent.take(
                if (!recentsExpanded && searchText.isEmpty()) 4 else 50
            )

            // Expanded or searching, recents are still capped at 50 entries.
            items(
                visibleRecents,
                key = { "recent:$it" },
            ) { path ->
                FolderRow(
                    displayName = path.substringAfterLast('/'),
                    subtitle = null,
                    detail = path,
                    detailSingleLine = true,
                    isLoading = selectingPath == path,
                    checked = false,
                    onClick = { selectProject(path) },
                )
            }

            // The toggle appears only when there are more recents than the collapsed count of 4.
            // While searching, all matches up to the cap are already shown.
            if (searchText.isEmpty() && sections.recent.size > 4) {
                item {
                    AllRecentsRow(
                        expanded = recentsExpanded,
                        isLoading = false,
                        onToggle = { recentsExpanded = !recentsExpanded },
                    )
                }
            }

            // The current project row ignores the search, so the empty message also requires that
            // it not match. An empty search always matches, so with a current project this text
            // only appears while a non-matching query is typed.
            if (!folderLoading &&
                !showCreateFolder &&
                sections.pinned.isEmpty() &&
                sections.recent.isEmpty() &&
                (currentProjectPath == null || !currentProjectPath.contains(searchText.trim(), ignoreCase = true))
            ) {
                item {
                    Text(
                        text = L10n.grokFolderSearchEmpty,
                        color = QuanemexColors.textTertiary,
                        fontSize = 15.sp,
                        modifier = Modifier.padding(vertical = 24.dp),
                    )
                }
            }

            if (folderLoading) {
                item {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Center,
                    ) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(16.dp),
                            color = QuanemexColors.accent,
                            strokeWidth = 1.5.dp,
                        )
                    }
                }
            }

            item {
                NewProjectHeaderRow(
                    enabled = !showCloudList,
                    onClick = {
                        showCloudList = !showCloudList
                        if (showCloudList && cloudDirs.isEmpty()) {
                            // The browser starts at the parent of the current project:
                            // "/home/u/app" opens "/home/u", "/app" opens "/", and no current
                            // project opens "/". It only loads when no listing is held, so
                            // reopening keeps the last folder.
                            openCloudDir(currentProjectPath?.substringBeforeLast('/', "")?.ifEmpty { "/" } ?: "/")
                        }
                    },
                )
            }

            if (showCloudList) {
                item {
                    // Up goes to the parent: "/a/b" goes to "/a", "/a" goes to "/", and "/" stays
                    // at "/".
                    CloudSectionHeader(
                        enabled = !cloudLoading,
                        path = cloudPath,
                        onPathClick = { cloudNewFolderOpen = !cloudNewFolderOpen },
                        onUpClick = { openCloudDir(cloudPath.substringBeforeLast('/', "").ifEmpty { "/" }) },
                        onRefreshClick = { openCloudDir(cloudPath) },
                    )
                }

                if (cloudNewFolderOpen) {
                    item {
                        CreateFolderForm(
                            enabled = !cloudLoading,
                            folderName = cloudNewFolderName,
                            error = null,
                            isCreating = cloudLoading,
                            onFolderNameChange = { cloudNewFolderName = it },
                            onCreateClick = {
                                val name = cloudNewFolderName.trim()
                                if (name.isNotEmpty()) {
                                    // A creation failure is ignored. The listing is reloaded
                                    // either way, and openCloudDir also closes this form and
                                    // clears its name.
                                    val path = cloudPath.trimEnd('/') + "/" + name
                                    scope.launch {
                                        runCatching { store.createFolder(userId, path) }
                                        openCloudDir(cloudPath)
                                    }
                                }
                            },
                        )
                    }
                }

                if (cloudLoading) {
                    item {
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.Center,
                        ) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(16.dp),
                                color = QuanemexColors.accent,
                                strokeWidth = 1.5.dp,
                            )
                        }
                    }
                }

                // This row stands for the opened cloud folder itself. For "/" the last segment is
                // empty, so "/" is shown. Clicks are ignored while loading or while the new-folder
                // form is open.
                if (cloudPath.isNotEmpty()) {
                    item {
                        FolderRow(
                            displayName = cloudPath.substringAfterLast('/').ifEmpty { cloudPath },
                            subtitle = null,
                            detail = cloudPath,
                            detailSingleLine = true,
                            isLoading = selectingPath == cloudPath,
                            checked = false,
                            onClick = {
                                if (!cloudLoading && !cloudNewFolderOpen) selectProject(cloudPath)
                            },
                        )
                    }
                }

                // Choosing a directory adds it as a project, while navigating opens it. The detail
                // is its project label, if one exists.
                items(
                    cloudDirs,
                    key = { it.path },
                ) { dir ->
                    CloudFolderRow(
                        name = dir.name,
                        detail = projectLabels[dir.path],
                        onNavigate = { openCloudDir(dir.path) },
                        onChoose = { addProject(dir.path) },
                    )
                }

                // The empty text shows only after a folder has been opened and loading has
                // finished, so failed loads show it too.
                if (cloudPath.isNotEmpty() &&
                    cloudDirs.isEmpty() &&
                    !cloudLoading &&
                    !cloudNewFolderOpen
                ) {
                    item {
                        Text(
                            text = L10n.grokCloudFolderEmpty,
                            color = QuanemexColors.textTertiary,
                            fontSize = 14.sp,
                            modifier = Modifier.padding(vertical = 12.dp),
                        )
                    }
                }
            }
        }
    }
}

/**
 * Returns a LazyListScope extension for the caller to apply inside a lazy list. The label row and
 * the card form one item, so they always scroll together.
 */
fun projectRowItem(
    path: String,
    onOpen: () -> Boolean,
    onRefresh: () -> Unit,
    store: GrokProjectStore?,
    gid: String?,
    onSelect: (String) -> Unit,
    project: androidx.compose.runtime.MutableState<GrokProjectSnapshot>,
    error: androidx.compose.runtime.MutableState<String>,
): LazyListScope.() -> Unit = {
    item {
        // Label left, pin right.
        Row(verticalAlignment = Alignment.CenterVertically) {
            ProjectSectionLabel(
                text = L10n.grokCurrentProject,
                modifier = Modifier.weight(1f),
            )
            // Pin state is read from the shared snapshot on every recomposition rather than held
            // locally, so the icon follows whatever togglePin writes back into project.
            val pinnedNow = project.value.pinned.contains(path)
            ProjectPin(
                pinned = pinnedNow,
                onClick = {
                    togglePin(project, onOpen, store, gid, error, path)
                },
            )
        }
        // Tapping the card hands the same path to pick that the pin above uses.
        CurrentProjectCard(
            activeCwd = path,
            onClick = {
                pick(onOpen, onRefresh, onSelect, project, error, store, gid, path)
            },
        )
    }
}

fun searchFieldItem(
    search: androidx.compose.runtime.MutableState<String>,
): LazyListScope.() -> Unit = {
    // Search field: a leading icon, and a clear button trailing that is shown only
    // while there is a query.
    item {
        // The caller owns the query state. Every keystroke is written straight into it, so
        // filtering elsewhere sees each change.
        OutlinedTextField(
            value = search.value,
            onValueChange = { search.value = it },
            singleLine = true,
            placeholder = {
                Text(L10n.grokSearchProjects)
            },
            leadingIcon = {
                Icon(
                    imageVector = Icons.Rounded.Search,
                    contentDescription = null,
                    tint = QuanemexColors.TextSecondary,
                )
            },
            trailingIcon = {
                if (search.value.isNotEmpty()) {
                    // Clearing empties the query, which also removes this button, since it is only
                    // shown while the query is non-empty.
                    IconButton(onClick = { search.value = "" }) {
                        Icon(
                            imageVector = Icons.Rounded.Close,
                            contentDescription = L10n.grokClearSearch,
                            tint = QuanemexColors.TextSecondary,
                        )
                    }
                }
            },
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(14.dp),
            colors = OutlinedTextFieldDefaults.colors(
                focusedBorderColor = QuanemexColors.TextSecondary,
                unfocusedBorderColor = Color.Transparent,
                focusedContainerColor = QuanemexColors.Surface,
                unfocusedContainerColor = QuanemexColors.Surface,
            ),
        )
    }
}

fun retryItem(
    openGeneration: androidx.compose.runtime.MutableIntState,
    scope: kotlinx.coroutines.CoroutineScope,
    runWithOpenRetry: (String) -> Unit,
    onOpen: () -> Unit,
    store: GrokProjectStore?,
    gid: String?,
    mutationVersionAtOpen: Map<String, Int>,
    root: String?,
    project: androidx.compose.runtime.MutableState<GrokProjectSnapshot>,
    error: androidx.compose.runtime.MutableState<String>,
    devices: androidx.compose.runtime.MutableState<List<com.belmevo.app.nexus.Agent>>,
    inaccessible: androidx.compose.runtime.MutableState<Map<String, String>>,
    currentProjectName: androidx.compose.runtime.MutableState<String>,
    currentProjectInfo: androidx.compose.runtime.MutableState<ProjectInfo?>,
    currentTrackStatus: androidx.compose.runtime.MutableState<com.belmevo.app.ui.nexus.RepoTrackStatus?>,
    currentTrackChecking: androidx.compose.runtime.MutableState<Boolean>,
    busyIds: androidx.compose.runtime.MutableState<Set<String>>,
    retryFailed: androidx.compose.runtime.MutableState<Boolean>,
): LazyListScope.() -> Unit = {
    // Retry row shown when refreshing the projects failed.
    item {
        ProjectRetry(
            message = L10n.grokProjectsRefreshFailed,
            onRetry = {
                scope.launch {
                    handleOpenRetry(
                        runWithOpenRetry,
                        onOpen,
                        store,
                        gid,
                        mutationVersionAtOpen,
                        project,
                        error,
                        openGeneration,
                        devices,
                        inaccessible,
                        currentProjectName,
                        currentProjectInfo,
                        currentTrackStatus,
                        root,
                        currentTrackChecking,
                        busyIds,
                        retryFailed,
                    )
                }
            },
        )
    }
}

/**
 * Prefixing keeps pin and recent entries for the same path apart, so "/a" maps to "pin:/a" here
 * and to "recent:/a" below.
 */
internal fun pinKey(path: String): String = "pin:$path"
internal fun recentKey(path: String): String = "recent:$path"

@Composable
private fun LazyItemScope.ShowAllToggle(showAll: MutableState<Boolean>) {
    // The label below reads the same state, so the text switches with each tap.
    TextButton(onClick = { showAll.value = !showAll.value }) {
        Text(
            if (showAll.value) L10n.grokShowFewerProjects else L10n.grokShowAllProjects,
            color = QuanemexColors.textPrimary,
        )
    }
}

@Composable
private fun EmptyProjectsMessage(searchText: MutableState<String>) {
    // Only a fully empty search counts as no filter. Any typed text, even spaces, shows the
    // no-match message instead.
    Text(
        if (searchText.value.isEmpty()) L10n.grokNoRecentProjects else L10n.grokNoMatchingProjects,
        modifier = Modifier.padding(vertical = 12.dp),
        color = QuanemexColors.textSecondary,
        fontSize = 14.sp,
    )
}

@Composable
private fun BrowseFoldersItem(
    browserExpanded: MutableState<Boolean>,
    currentPath: MutableState<String>,
    snapshot: MutableState<GrokProjectSnapshot>,
    homeDir: String,
    navigate: (String) -> Unit,
) {
    HorizontalDivider(modifier = Modifier.padding(vertical = 4.dp))
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp)
            .clickable {
                // The flag is flipped before the check below, so the check sees the new value.
                // Navigation only happens when opening, and only if no folder has been shown yet,
                // so closing and reopening keeps the current folder.
                browserExpanded.value = !browserExpanded.value
                // On first open, start at the last browsed folder, falling back to the home directory
                if (browserExpanded.value && currentPath.value.isEmpty()) {
                    navigate(snapshot.value.lastBrowsed ?: homeDir)
                }
            },
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            LucideIcons.folder,
            contentDescription = null,
            tint = QuanemexColors.textSecondary,
        )
        // The weight takes the leftover width, which pushes the chevron to the row's end edge.
        Text(
            L10n.grokBrowseFolders,
            modifier = Modifier
                .weight(1f)
                .padding(horizontal = 12.dp),
            color = QuanemexColors.textPrimary,
            fontSize = 16.sp,
            fontWeight = FontWeight.Medium,
        )
        // The chevron has no description because the row's text already labels it. It points up
        // while the browser is open.
        Icon(
            if (browserExpanded.value) LucideIcons.chevronUp else LucideIcons.chevronDown,
            contentDescription = null,
        )
    }
}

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

@Composable
private fun ProjectSectionLabel(title: String, modifier: Modifier = Modifier) {
    Text(
        text = title,
        modifier = modifier,
        fontSize = 12.sp,
        color = QuanemexColors.textSecondary,
        fontWeight = FontWeight.Medium,
    )
}

@Composable
private fun ProjectPin(pinned: Boolean, onClick: () -> Unit) {
    // When pinned, the description names the unpin action. The selected semantics below carries
    // the pinned state itself.
    val stateDescription = if (pinned) L10n.grokUnpinProject else L10n.grokPinProject
    IconButton(
        onClick = onClick,
        modifier = Modifier
            .size(48.dp)
            .background(if (pinned) QuanemexColors.surfaceHover else Color.Transparent, CircleShape)
            .semantics { selected = pinned },
    ) {
        Icon(
            imageVector = LucideIcons.pin,
            contentDescription = stateDescription,
            tint = if (pinned) QuanemexColors.textPrimary else QuanemexColors.textSecondary,
        )
    }
}

@Composable
private fun CurrentProjectCard(
    path: String,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    // Clip comes before background and clickable so the fill and ripple follow the 18dp corners.
    // Padding comes after clickable, so the padded area is tappable too.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(18.dp))
            .background(Color(0xFF101010))
            .clickable(enabled = enabled, onClick = onClick)
            .heightIn(min = 88.dp)
            .padding(18.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The title text describes the action, so the icons need no description. When disabled,
        // only this icon and the title dim to 0.4 alpha.
        Icon(LucideIcons.plus, contentDescription = null, tint = Color.White.copy(alpha = if (enabled) 1f else 0.4f))
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(5.dp)) {
            Text(
                L10n.grokNewIn(GrokProjectPickerPolicy.name(path)),
                color = Color.White.copy(alpha = if (enabled) 1f else 0.4f),
                fontSize = 18.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            // A long path is cut to one line at its end, so the last folders may be hidden.
            Text(
                path,
                color = Color.White.copy(alpha = 0.65f),
                fontSize = 12.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        Icon(LucideIcons.arrowRight, contentDescription = null, tint = Color.White)
    }
}

@Composable
private fun ProjectRetry(message: String, retry: () -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // Weight gives the message the leftover width, so a long message wraps instead of pushing
        // the retry button off the row.
        Text(message, Modifier.weight(1f), color = QuanemexColors.textSecondary, fontSize = 13.sp)
        TextButton(retry) { Text(stringResource(R.string.grok_projects_retry)) }
    }
}

@Composable
private fun ProjectRow(path: String, pinned: Boolean, onPick: () -> Unit, onPin: () -> Unit) {
    // Clip must precede background, or the surface color would draw with square corners.
    Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(QuanemexColors.surface), verticalAlignment = Alignment.CenterVertically) {
        // Only this inner row takes the pick click, so taps on the pin control never also pick the
        // project. Clickable comes before padding, so the padded area is tappable too.
        Row(Modifier.weight(1f).clickable(onClick = onPick).heightIn(min = 68.dp).padding(start = 14.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(LucideIcons.folder, null, tint = QuanemexColors.textSecondary)
            Column(Modifier.weight(1f).padding(horizontal = 12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(GrokProjectPickerPolicy.name(path), color = QuanemexColors.textPrimary, fontSize = 16.sp, fontWeight = FontWeight.Medium, overflow = TextOverflow.Ellipsis, maxLines = 1)
                // The full path sits under the name so rows with the same name can be told apart.
                Text(path, color = QuanemexColors.textSecondary, fontSize = 12.sp, overflow = TextOverflow.Ellipsis, maxLines = 1)
            }
        }
        ProjectPin(pinned, onPin)
    }
}

private fun setSnapshotState(state: MutableState<GrokProjectSnapshot>, snapshot: GrokProjectSnapshot) { state.value = snapshot }

private fun setStringState(state: MutableState<String>, value: String) { state.value = value }
