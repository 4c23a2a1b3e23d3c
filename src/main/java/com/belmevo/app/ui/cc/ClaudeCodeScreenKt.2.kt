package com.belmevo.app.ui.cc

import androidx.compose.material3.AlertDialog
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.belmevo.app.data.remote.QuanemexCloudAPI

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
