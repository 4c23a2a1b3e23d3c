/*
 * Shows a bottom sheet for choosing the folder to start a Grok session in, built from Compose
 * state that GrokFolderBrowser creates and hands down to sheetContent. Project rows come from the
 * stored per-account snapshot merged with the live session list, ranked and split into pinned and
 * recent sections by GrokProjectPickerPolicy, and filtered by the search text. A folder browser
 * lists remote directories through navigate, which uses a generation counter and an in-memory
 * listing cache so only the newest request updates the screen. Picks and pin toggles update the
 * snapshot and save it through GrokProjectStore under the account and source. Once the account
 * stops being current, pick only closes the sheet, while togglePin still changes the snapshot but
 * skips the save.
 */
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
@OptIn(ExperimentalMaterial3Api::class)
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
    // Created once per composition, so every save below goes through the same store instance.
    val store = remember { GrokProjectStore(context) }

    // Resolved only when the browser first composes: remember has no keys, so later changes to
    // currentSource, sessions or the saved source do not re-run resolveSource.
    val initialSource = remember {
        GrokProjectPickerPolicy.resolveSource(
            preferred = currentSource,
            saved = store.lastSource(accountId),
            rows = projectRecords(sessions)
        )
    }
    // The selected source; it decides whether the explicit project counts as active and under
    // which source picks, pins and browsing are saved.
    val source = remember { mutableStateOf(initialSource) }
    // Starts from the stored snapshot for this account and source, appends a record for each live
    // session and re-ranks the combined list; ranked receives both lists together, so any overlap
    // between them is left to it.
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
    // Prefers the working folder of the session whose key matches currentSessionKey; when no
    // session matches or its cwd is empty, it falls back to currentCwd, which may itself be empty.
    val explicitProjectPath = remember {
        mutableStateOf(
            sessions.firstOrNull { it.key == currentSessionKey }?.cwd?.takeIf { it.isNotEmpty() } ?: currentCwd
        )
    }
    // Records which source the explicit path belongs to, so activeProjectPath can hide it once the
    // user switches to another source.
    val explicitProjectSource = remember { mutableStateOf(initialSource) }
    // The session's path only counts as the active project while its source is selected.
    val activeProjectPath = explicitProjectPath.value.takeIf {
        it.isNotEmpty() && source.value == explicitProjectSource.value
    }
    // The normalized form is both passed to sections and shown on the current project card.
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
    // Home folder for the browser; while it is null, BrowseFoldersItem receives an empty home
    // path.
    val runtimePath = remember { mutableStateOf<String?>(null) }
    // Counter shared with refreshProjects and navigate; navigate bumps it for each request and
    // ignores replies whose number is no longer the current one.
    val generation = remember { mutableIntStateOf(0) }
    // A plain map, not Compose state: remember keeps it across recompositions, but writing to it
    // does not redraw anything by itself; the entries and currentDir states do that.
    val cache = remember { mutableMapOf<String, QuanemexCloudAPI.CCDirListing>() }
    val scope = rememberCoroutineScope()
    val projectSnapshot = snapshot.value
    val filterText = filter.value
    // Rebuilt on every recomposition from the current snapshot, active key and filter text, so
    // typing in the search field re-filters at once.
    val sections = (GrokProjectPickerPolicy.sections(projectSnapshot,activeProjectKey,filterText))

        // Keyed on accountId, so the refresh runs on first composition and is cancelled and
        // restarted whenever the account changes.
        LaunchedEffect(accountId) {
        refreshProjects(loadProjects,accountIsCurrent, store, accountId, cache, refreshing, source, generation, snapshot, currentDir, entries, dirLoading, directoryMode, currentSessionKey, explicitProjectPath, explicitProjectSource, refreshFailed)
    }

        // skipPartiallyExpanded opens the sheet straight to full height, with no half-open stop.
        val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
        ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = QuanemexColors.background
    ) {

        // All state is passed down by reference, so writes made inside the sheet are read back
        // here on the next recomposition.
        sheetContent(activeProjectKey,accountIsCurrent, store, accountId, onDismiss, onPick, scope, loadProjects, cache, currentSessionKey, sections, listDir, snapshot, source, filter, refreshFailed, refreshing, generation, currentDir, entries, dirLoading, directoryMode, explicitProjectPath, explicitProjectSource, showAllProjects, runtimePath, loadingProjectKey)
    }
}

/**
 * Returns a LazyListScope extension lambda rather than emitting directly, so the caller invokes it
 * inside its LazyColumn as searchFieldItem(filter)().
 */
fun searchFieldItem(
    search: androidx.compose.runtime.MutableState<String>,
): LazyListScope.() -> Unit = {
    // Search field: a leading icon, and a clear button trailing that is shown only
    // while there is a query.
    item {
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
                    // Clearing writes an empty string, which also hides this button and hands an
                    // empty filter to sections on the next recomposition.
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

/**
 * The prefixes keep lazy-list keys apart per section, so a path listed under both the pinned and
 * the recent header still gets two distinct keys.
 */
internal fun pinKey(path: String): String = "pin:$path"
internal fun recentKey(path: String): String = "recent:$path"

@Composable
private fun LazyItemScope.ShowAllToggle(showAll: MutableState<Boolean>) {
    // Flips showAllProjects, which sheetContent reads to choose between the first five recent
    // projects and all of them.
    TextButton(onClick = { showAll.value = !showAll.value }) {
        Text(
            if (showAll.value) L10n.grokShowFewerProjects else L10n.grokShowAllProjects,
            color = QuanemexColors.textPrimary,
        )
    }
}

@Composable
private fun EmptyProjectsMessage(searchText: MutableState<String>) {
    // Tells apart having no projects at all from a search that matched nothing.
    Text(
        if (searchText.value.isEmpty()) L10n.grokNoRecentProjects else L10n.grokNoMatchingProjects,
        modifier = Modifier.padding(vertical = 12.dp),
        color = QuanemexColors.textSecondary,
        fontSize = 14.sp,
    )
}

/**
 * Header row that opens and closes the folder browser; browserExpanded is the sheet's
 * directoryMode state, so toggling it also switches the sheet title.
 */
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
                // Toggles first so the check below sees the new value: navigation starts only on
                // opening, never on closing.
                browserExpanded.value = !browserExpanded.value
                // On first open, start at the last browsed folder, falling back to the home directory
                if (browserExpanded.value && currentPath.value.isEmpty()) {
                    // With no lastBrowsed and a null runtimePath, homeDir is empty and navigate
                    // receives an empty path, the same value the home button sends.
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
        Text(
            L10n.grokBrowseFolders,
            modifier = Modifier
                .weight(1f)
                .padding(horizontal = 12.dp),
            color = QuanemexColors.textPrimary,
            fontSize = 16.sp,
            fontWeight = FontWeight.Medium,
        )
        Icon(
            if (browserExpanded.value) LucideIcons.chevronUp else LucideIcons.chevronDown,
            contentDescription = null,
        )
    }
}

// Lazy-list key of a folder row.
private fun folderKey(entry: QuanemexCloudAPI.CCDirEntry): Any = "folder:${entry.path}"

/**
 * Converts each live session into a project record whose usedAt is in seconds as a Double: an
 * instant 1,500 ms after the epoch gives 1.5. lastActiveAt is preferred over updatedAt, and a
 * missing or unparseable timestamp yields 0.0.
 */
internal fun projectRecords(sessions: List<QuanemexCloudAPI.GrokSession>): List<GrokProjectRecord> = sessions.map { session ->
    GrokProjectRecord(
        path = session.cwd,
        usedAt = (session.lastActiveAt ?: session.updatedAt)?.let {
            try {
                Instant.parse(it).toEpochMilli() / 1_000.0
            } catch (_: DateTimeParseException) {
                0.0
            }
        } ?: 0.0,
        source = session.sourceDeviceId.orEmpty(),
    )
}

@Composable
internal fun ProjectSectionLabel(title: String, modifier: Modifier = Modifier) {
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
    // The description names the action a tap performs, while the selected semantics reports the
    // current pinned state to accessibility services.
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

/**
 * Large card offering a new session in path, used both for the active project and for the folder
 * being browsed. When disabled, the icon and title drop to 40% opacity and taps are ignored.
 */
@Composable
private fun CurrentProjectCard(
    path: String,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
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
        Text(message, Modifier.weight(1f), color = QuanemexColors.textSecondary, fontSize = 13.sp)
        TextButton(retry) { Text(stringResource(R.string.grok_projects_retry)) }
    }
}

@Composable
internal fun ProjectRow(path: String, pinned: Boolean, onPick: () -> Unit, onPin: () -> Unit) {
    Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(QuanemexColors.surface), verticalAlignment = Alignment.CenterVertically) {
        // Only this inner row is clickable, so a tap on the pin button toggles the pin without
        // also picking the project.
        Row(Modifier.weight(1f).clickable(onClick = onPick).heightIn(min = 68.dp).padding(start = 14.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(LucideIcons.folder, null, tint = QuanemexColors.textSecondary)
            Column(Modifier.weight(1f).padding(horizontal = 12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(GrokProjectPickerPolicy.name(path), color = QuanemexColors.textPrimary, fontSize = 16.sp, fontWeight = FontWeight.Medium, overflow = TextOverflow.Ellipsis, maxLines = 1)
                Text(path, color = QuanemexColors.textSecondary, fontSize = 12.sp, overflow = TextOverflow.Ellipsis, maxLines = 1)
            }
        }
        ProjectPin(pinned, onPin)
    }
}

private fun setSnapshotState(state: MutableState<GrokProjectSnapshot>, snapshot: GrokProjectSnapshot) { state.value = snapshot }

private fun setStringState(state: MutableState<String>, value: String) { state.value = value }

/**
 * The sheet body: the current project, pinned and recent projects of the selected source, and a
 * folder browser on the computer, each pick starting a session in that folder.
 */
@Composable
private fun sheetContent(
    activeProjectKey: String?,
    accountIsCurrent: () -> Boolean,
    store: GrokProjectStore,
    accountId: String,
    onDismiss: () -> Unit,
    onPick: (String) -> Unit,
    scope: CoroutineScope,
    loadProjects: suspend () -> QuanemexCloudAPI.GrokSessionsResult,
    cache: MutableMap<String, QuanemexCloudAPI.CCDirListing>,
    currentSessionKey: String,
    sections: GrokProjectPickerPolicy.Sections,
    listDir: suspend (String) -> QuanemexCloudAPI.CCDirListing,
    snapshot: MutableState<GrokProjectSnapshot>,
    source: MutableState<String>,
    filter: MutableState<String>,
    refreshFailed: MutableState<Boolean>,
    refreshing: MutableState<Boolean>,
    generation: MutableIntState,
    currentDir: MutableState<String>,
    entries: MutableState<List<QuanemexCloudAPI.CCDirEntry>>,
    dirLoading: MutableState<Boolean>,
    directoryMode: MutableState<Boolean>,
    explicitProjectPath: MutableState<String>,
    explicitProjectSource: MutableState<String>,
    showAllProjects: MutableState<Boolean>,
    runtimePath: MutableState<String?>,
    loadingProjectKey: MutableState<Boolean>,
) {
    // Path of the latest navigation, kept apart from currentDir so Retry asks again for the folder
    // that failed rather than the one still on screen.
    val requestedPath = remember { mutableStateOf("") }
    val folderFailed = remember { mutableStateOf(false) }
    // Binds all browser state once, so the breadcrumbs, the home button and BrowseFoldersItem only
    // need to pass a path.
    val open: (String) -> Unit = { path ->
        navigate(cache, scope, generation, requestedPath, folderFailed, currentDir, entries, dirLoading, listDir,
            accountIsCurrent, snapshot, store, accountId, source, path)
    }
    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(
                if (directoryMode.value) L10n.grokBrowseFolders else L10n.grokCurrentProject,
                Modifier.weight(1f),
                color = QuanemexColors.textPrimary,
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold,
            )
            IconButton(onClick = onDismiss, content = `ComposableSingletons$GrokFolderBrowser`.cancelIcon)
        }
        // Capped at 620 dp, so a long list scrolls inside the sheet instead of growing past that
        // height.
        LazyColumn(
            Modifier.fillMaxWidth().heightIn(max = 620.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The card appears only while an active project exists for the selected source.
            activeProjectKey?.let { path ->
                item {
                    ProjectSectionLabel(L10n.grokCurrentProject)
                    CurrentProjectCard(path, onClick = PickPathAction(path, accountIsCurrent, onDismiss, onPick, snapshot, source, store, accountId))
                }
            }
            searchFieldItem(filter)()
            if (sections.pinned.isNotEmpty()) {
                item(content = `ComposableSingletons$GrokFolderBrowser`.pinnedProjectsHeader)
                // Keys are built with pinKey, keeping them apart from the recentKey keys of the
                // recent section.
                items(sections.pinned.size, key = GrokFolderBrowserProjectKeys(::pinKey, sections.pinned)) { index ->
                    GrokFolderBrowserProjectItem(sections.pinned, accountIsCurrent, onDismiss, store, accountId, onPick, snapshot, source)(this, index)
                }
            }
            // Five recent projects show until the list is expanded.
            val recent = if (showAllProjects.value) sections.recent else sections.recent.take(5)
            if (recent.isNotEmpty()) {
                item(content = `ComposableSingletons$GrokFolderBrowser`.recentProjectsHeader)
                items(recent.size, key = GrokFolderBrowserProjectKeys(::recentKey, recent)) { index ->
                    GrokFolderBrowserItem(recent, accountIsCurrent, onDismiss, store, accountId, onPick, snapshot, source)(this, index)
                }
                // Checks the full recent list, not the trimmed one, so the toggle stays after
                // expanding: with 8 recent projects it shows whether 5 or all 8 are listed.
                if (sections.recent.size > 5) item { ShowAllToggle(showAllProjects) }
            }
            // While a refresh runs, a spinner takes the place of the empty message, so a list that
            // is still loading is not reported as having no projects.
            if (refreshing.value) {
                item(content = `ComposableSingletons$GrokFolderBrowser`.projectsLoadingItem)
            } else if (sections.pinned.isEmpty() && recent.isEmpty()) {
                item { EmptyProjectsMessage(filter) }
            }
            // Retry launches in the composable's own scope rather than in the LaunchedEffect, and
            // runs the same refresh as the initial load.
            if (refreshFailed.value) item {
                ProjectRetry(L10n.grokProjectsRefreshFailed) {
                    scope.launch {
                        refreshProjects(loadProjects, accountIsCurrent, store, accountId, cache, refreshing, source, generation, snapshot,
                            currentDir, entries, dirLoading, directoryMode, currentSessionKey, explicitProjectPath, explicitProjectSource, refreshFailed)
                    }
                }
            }
            item { BrowseFoldersItem(directoryMode, currentDir, snapshot, runtimePath.value.orEmpty(), open) }
            if (directoryMode.value) {
                item {
                    // Scrolls horizontally, so deep paths with many breadcrumbs stay reachable on
                    // narrow screens.
                    Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), verticalAlignment = Alignment.CenterVertically) {
                        // The home button navigates to an empty path; the current folder then
                        // becomes whatever path the listing reports.
                        IconButton(onClick = { open("") }, content = `ComposableSingletons$GrokFolderBrowser`.homeFolderIcon)
                        GrokProjectPickerPolicy.breadcrumbs(currentDir.value).forEach { crumb ->
                            TextButton(onClick = { open(crumb.path) }) { Text(crumb.name, color = QuanemexColors.textPrimary) }
                        }
                    }
                }
                // No card until a fresh or cached listing has set currentDir. The card stays
                // disabled while loading or after a failure, so nothing can be picked until the
                // latest listing has settled without error.
                if (currentDir.value.isNotEmpty()) item {
                    CurrentProjectCard(
                        currentDir.value,
                        enabled = !dirLoading.value && !folderFailed.value,
                        onClick = PickPathAction(currentDir.value, accountIsCurrent, onDismiss, onPick, snapshot, source, store, accountId),
                    )
                }
                when {
                    // Order matters: a failure shows even over cached entries, the spinner shows
                    // only when there is nothing cached to display, and only after that does an
                    // empty list mean the folder is empty.
                    folderFailed.value -> item { ProjectRetry(L10n.grokCannotOpenFolder) { open(requestedPath.value) } }
                    dirLoading.value && entries.value.isEmpty() -> item(content = `ComposableSingletons$GrokFolderBrowser`.folderLoadingItem)
                    entries.value.isEmpty() -> item(content = `ComposableSingletons$GrokFolderBrowser`.emptyFolderItem)
                    else -> items(entries.value.size, key = GrokFolderBrowserEntryKeys({ folderKey(it).toString() }, entries.value)) { index ->
                        GrokFolderBrowserEntryItem(entries.value, cache, scope, listDir, accountIsCurrent, store, accountId, generation,
                            requestedPath, folderFailed, currentDir, entries, dirLoading, snapshot, source)(this, index)
                    }
                }
            }
        }
    }
}

/** Records [path] as the newest project of the selected source, then hands it on and closes. */
internal fun pick(
    accountIsCurrent: () -> Boolean,
    onDismiss: () -> Unit,
    onPick: (String) -> Unit,
    snapshot: MutableState<GrokProjectSnapshot>,
    source: MutableState<String>,
    store: GrokProjectStore,
    accountId: String,
    path: String,
) {
    // If the account changed, close instead of recording the pick under the wrong account.
    if (!accountIsCurrent()) { onDismiss(); return }
    // The timestamp is in seconds as a Double, the same unit projectRecords gives usedAt.
    snapshot.value = snapshot.value.recordSelection(path, source.value, System.currentTimeMillis() / 1000.0)
    // Saved under the selected source before the path is handed on; onDismiss runs last, after
    // onPick has received the path.
    store.save(snapshot.value, accountId, source.value)
    onPick(path)
    onDismiss()
}

/**
 * Flips the pin in memory even when the account has changed, but writes to the store only while
 * the account is current.
 */
internal fun togglePin(
    snapshot: MutableState<GrokProjectSnapshot>,
    accountIsCurrent: () -> Boolean,
    store: GrokProjectStore,
    accountId: String,
    source: MutableState<String>,
    path: String,
) {
    snapshot.value = snapshot.value.togglePin(path)
    if (accountIsCurrent()) store.save(snapshot.value, accountId, source.value)
}

/**
 * Lists [path] on the computer. Each navigation takes a new generation, so results of older
 * requests are dropped; a cached listing shows at once while the fresh one loads.
 */
internal fun navigate(
    cache: MutableMap<String, QuanemexCloudAPI.CCDirListing>,
    scope: CoroutineScope,
    generation: MutableIntState,
    requestedPath: MutableState<String>,
    folderFailed: MutableState<Boolean>,
    currentPath: MutableState<String>,
    entries: MutableState<List<QuanemexCloudAPI.CCDirEntry>>,
    loading: MutableState<Boolean>,
    listDir: suspend (String) -> QuanemexCloudAPI.CCDirListing,
    accountIsCurrent: () -> Boolean,
    snapshot: MutableState<GrokProjectSnapshot>,
    store: GrokProjectStore,
    accountId: String,
    source: MutableState<String>,
    path: String,
) {
    // Bumping first makes any request still in flight stale: navigating to A and then to B numbers
    // them 1 and 2, so A's late reply fails the check below and its finally leaves B's spinner
    // alone.
    generation.intValue += 1
    val request = generation.intValue
    requestedPath.value = path
    folderFailed.value = false
    // A cached listing shows at once, and the spinner still starts because a fresh listing is
    // requested every time.
    cache[path]?.let {
        // The listing's own path becomes currentPath rather than the requested one, so an empty
        // request shows the path the listing reports.
        currentPath.value = it.path
        entries.value = it.entries
    }
    loading.value = true
    scope.launch {
        try {
            // listDir may throw. The finally block runs on every exit, including the early return
            // for a stale or other-account reply, so the latest request always clears its own
            // spinner.
            val listing = listDir(path)
            // Drop results from superseded navigations or from a previous account.
            if (request != generation.intValue || !accountIsCurrent()) return@launch
            cache[path] = listing
            currentPath.value = listing.path
            entries.value = listing.entries
            // Stored as lastBrowsed, so the browser's next first opening starts here, and saved
            // under the current source.
            snapshot.value = snapshot.value.copy(lastBrowsed = listing.path)
            store.save(snapshot.value, accountId, source.value)
        } catch (cancelled: CancellationException) {
            // Rethrown, so cancelling the scope ends the coroutine instead of being reported as a
            // folder error.
            throw cancelled
        } catch (_: Exception) {
            // A stale or other-account failure is ignored, leaving whatever the newer request
            // shows.
            if (request == generation.intValue && accountIsCurrent()) folderFailed.value = true
        } finally {
            // Only the latest navigation clears the spinner.
            if (request == generation.intValue) loading.value = false
        }
    }
}
