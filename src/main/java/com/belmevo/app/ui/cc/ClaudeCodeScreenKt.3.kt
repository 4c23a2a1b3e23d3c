package com.belmevo.app.ui.cc

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.sp
import com.belmevo.app.data.remote.QuanemexCloudAPI
import com.belmevo.app.ui.theme.QuanemexColors
import com.belmevo.app.util.L10n
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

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
