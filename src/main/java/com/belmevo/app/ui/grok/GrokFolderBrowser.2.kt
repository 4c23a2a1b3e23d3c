package com.belmevo.app.ui.grok

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import com.belmevo.app.data.remote.QuanemexCloudAPI
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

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
