/*
 * Draws one saved project path row by index, through ProjectRow with true as its second argument.
 * A tap runs PickPathMenuAction and a long press runs TogglePinMenuAction, and both share the
 * snapshot and source states.
 */
package com.belmevo.app.ui.grok

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/** List row for a saved project path, with pick and long-press actions. */
class GrokFolderBrowserProjectItem(
    private val items: List<String>,
    private val accountIsCurrent: () -> Boolean,
    private val onDismiss: () -> Unit,
    private val store: GrokProjectStore,
    private val accountId: String,
    private val onPick: (String) -> Unit,
    private val snapshot: androidx.compose.runtime.MutableState<GrokProjectSnapshot>,
    private val source: androidx.compose.runtime.MutableState<String>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // This throws for an index past the end of items.
        val path = items[index]
        // The action is rebuilt when path or a collaborator changes. snapshot and source are not
        // keys.
        val onClick = remember(accountIsCurrent, onDismiss, store, accountId, onPick, path) {
            PickPathMenuAction(path, accountIsCurrent, onDismiss, onPick, snapshot, source, store, accountId)
        }
        val onLongClick = remember(accountIsCurrent, store, accountId, path) {
            TogglePinMenuAction(path, snapshot, accountIsCurrent, store, accountId, source)
        }
        ProjectRow(path, true, onClick, onLongClick)
    }
}
