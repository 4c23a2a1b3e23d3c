/*
 * Renders one recent-folder row in a lazy list. Each item pairs a string, which is passed on as
 * cwd, with a label whose title and subtitle fill the row. Tapping the row hands that string to
 * pickFolder together with the isCurrent, onPick and onDismiss callbacks.
 */
package com.belmevo.app.ui.cc

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.belmevo.app.ui.icons.LucideIcons

// Item content for the list of recent folders.
internal class AgentFolderBrowserRecentContent(
    private val items: List<Pair<String, AgentFolderBrowserPolicy.RecentLabel>>,
    private val isCurrent: () -> Boolean,
    private val onPick: (String) -> Unit,
    private val onDismiss: () -> Unit
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        val entry = items[index]
        val cwd = entry.first
        val display = entry.second
        val title = display.title
        val subtitle = display.subtitle
        FolderRow(
            LucideIcons.History,
            title,
            subtitle,
            false,
            {
                // The tap passes the pair's string, not the label text.
                pickFolder(isCurrent, onPick, onDismiss, cwd)
            }
        )
    }
}
