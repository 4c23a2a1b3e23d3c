/*
 * Wraps navigation into one directory entry as a no-argument callback. The constructor captures
 * the entry together with the listing cache, the coroutine scope, the Compose state holders and
 * the store. Each invocation passes those same captured objects to navigate, with the entry's path
 * as the target.
 */
package com.belmevo.app.ui.grok

import com.belmevo.app.data.remote.QuanemexCloudAPI

internal class EntryNavigateAction(
    private val entry: QuanemexCloudAPI.CCDirEntry,
    private val cache: MutableMap<String, QuanemexCloudAPI.CCDirListing>,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val generation: androidx.compose.runtime.MutableIntState,
    private val requestedPath: androidx.compose.runtime.MutableState<String>,
    private val folderFailed: androidx.compose.runtime.MutableState<Boolean>,
    private val currentPath: androidx.compose.runtime.MutableState<String>,
    private val entries: androidx.compose.runtime.MutableState<List<QuanemexCloudAPI.CCDirEntry>>,
    private val loading: androidx.compose.runtime.MutableState<Boolean>,
    private val listDir: suspend (String) -> QuanemexCloudAPI.CCDirListing,
    private val accountIsCurrent: () -> Boolean,
    private val snapshot: androidx.compose.runtime.MutableState<GrokProjectSnapshot>,
    private val store: GrokProjectStore,
    private val accountId: String,
    private val source: androidx.compose.runtime.MutableState<String>,
) : () -> Unit {
    /**
     * Arguments are bound by name, so several same-typed holders cannot be silently swapped if
     * navigate's parameter order changes. These include loading and folderFailed (both
     * MutableState<Boolean>) and requestedPath, currentPath and source (all MutableState<String>).
     * Only entry.path is read from the entry.
     */
    override fun invoke() =
        navigate(
            cache = cache,
            scope = scope,
            generation = generation,
            requestedPath = requestedPath,
            folderFailed = folderFailed,
            currentPath = currentPath,
            entries = entries,
            loading = loading,
            listDir = listDir,
            accountIsCurrent = accountIsCurrent,
            snapshot = snapshot,
            store = store,
            accountId = accountId,
            source = source,
            path = entry.path,
        )
}
