/*
 * Renders one row of a directory listing in a lazy list. The item at the given index becomes a
 * folder row, and tapping it sends that entry's path to navigateFolder along with the shared
 * cache, coroutine scope, listing function and mutable states. Those states (generation counter,
 * requested path, listing, loading flag, error and home) are created elsewhere, and this class
 * only passes them on without reading them.
 */
package com.belmevo.app.ui.cc

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.belmevo.app.data.remote.QuanemexCloudAPI
import com.belmevo.app.ui.icons.LucideIcons
import kotlinx.coroutines.CoroutineScope

// Item content for the directory listing; tapping an entry opens that folder.
internal class AgentFolderBrowserEntryContent(
    private val items: List<QuanemexCloudAPI.CCDirEntry>,
    private val cache: MutableMap<String, QuanemexCloudAPI.CCDirListing>,
    private val scope: CoroutineScope,
    private val listDir: suspend (String?) -> QuanemexCloudAPI.CCDirListing,
    private val isCurrent: () -> Boolean,
    private val recents: List<String>,
    private val generation: MutableIntState,
    private val requested: MutableState<String?>,
    private val listing: MutableState<QuanemexCloudAPI.CCDirListing?>,
    private val loading: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val home: MutableState<String?>
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
        index: Int
    ) {
        // The index comes from the lazy list and must fall within items, or the lookup throws.
        val entry = items[index]
        // The row has no subtitle, and navigation receives entry.path, not the displayed name.
        FolderRow(
            LucideIcons.Folder,
            entry.name,
            null,
            onClick = {
                navigateFolder(
                    cache,
                    scope,
                    generation,
                    requested,
                    listing,
                    loading,
                    error,
                    listDir,
                    isCurrent,
                    recents,
                    home,
                    entry.path
                )
            }
        )
    }
}
