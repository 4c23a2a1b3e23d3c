/*
 * Draws one sub-folder row of a lazy list, picked by index from items, and wires a tap on it to an
 * EntryNavigateAction. The class adds no state of its own. The listing cache, coroutine scope,
 * lister and every browser MutableState holder go straight into that action, so each row's tap
 * works on the same shared browser state.
 */
package com.belmevo.app.ui.grok

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.belmevo.app.data.remote.QuanemexCloudAPI
import com.belmevo.app.ui.icons.LucideIcons
import com.belmevo.app.ui.theme.QuanemexColors

/** List row for a sub-folder; tapping it opens that folder in the browser. */
class GrokFolderBrowserEntryItem(
    private val items: List<QuanemexCloudAPI.CCDirEntry>,
    private val cache: MutableMap<String, QuanemexCloudAPI.CCDirListing>,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val listDir: suspend (String) -> QuanemexCloudAPI.CCDirListing,
    private val accountIsCurrent: () -> Boolean,
    private val store: GrokProjectStore,
    private val accountId: String,
    private val generation: androidx.compose.runtime.MutableIntState,
    private val requestedPath: androidx.compose.runtime.MutableState<String>,
    private val folderFailed: androidx.compose.runtime.MutableState<Boolean>,
    private val currentPath: androidx.compose.runtime.MutableState<String>,
    private val entries: androidx.compose.runtime.MutableState<List<QuanemexCloudAPI.CCDirEntry>>,
    private val loading: androidx.compose.runtime.MutableState<Boolean>,
    private val snapshot: androidx.compose.runtime.MutableState<GrokProjectSnapshot>,
    private val source: androidx.compose.runtime.MutableState<String>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // This throws if index is outside items, so the list's item count must equal items.size.
        val entry = items[index]
        // The action is rebuilt only when entry or one of these collaborators changes. The
        // MutableState holders are not keys, so a row keeps its action while their values change.
        val onClick = remember(cache, scope, listDir, accountIsCurrent, store, accountId, entry) {
            EntryNavigateAction(entry, cache, scope, generation, requestedPath, folderFailed, currentPath, entries, loading, listDir, accountIsCurrent, snapshot, store, accountId, source)
        }
        // Clip comes before background and clickable, so both the fill and the press ripple follow
        // the 14dp corners. Padding comes last, so the touch area includes it.
        Row(
            modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(QuanemexColors.surface).clickable(onClick = onClick).heightIn(min = 64.dp).padding(horizontal = 14.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Both icons are decorative and have no content description, because the name text
            // carries the meaning.
            Icon(LucideIcons.folder, contentDescription = null, tint = QuanemexColors.textSecondary)
            // weight(1f) takes all the width left between the two icons, which pushes the chevron
            // to the end. maxLines = 1 stops a long name from making the row taller.
            Text(entry.name, Modifier.weight(1f).padding(horizontal = 12.dp), color = QuanemexColors.textPrimary, fontSize = 16.sp, maxLines = 1)
            Icon(LucideIcons.chevronRight, contentDescription = null, tint = QuanemexColors.textSecondary)
        }
    }
}
