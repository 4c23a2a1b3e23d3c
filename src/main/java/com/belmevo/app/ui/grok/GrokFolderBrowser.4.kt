package com.belmevo.app.ui.grok

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.belmevo.app.ui.theme.QuanemexColors
import com.belmevo.app.util.L10n
import kotlinx.coroutines.launch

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
