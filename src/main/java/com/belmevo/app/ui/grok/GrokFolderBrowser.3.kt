package com.belmevo.app.ui.grok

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
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.belmevo.app.data.remote.QuanemexCloudAPI
import com.belmevo.app.ui.theme.QuanemexColors
import com.belmevo.app.util.L10n
import kotlinx.coroutines.launch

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
