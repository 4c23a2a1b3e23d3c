/*
 * Renders the folder path at a given index as an unpinned ProjectRow and wires its pick and pin
 * actions. Both actions get the same snapshot and source state holders, along with the store and
 * the account id.
 */
package com.belmevo.app.ui.grok

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/** Row content for one folder path in the folder browser's lazy list. */
internal class GrokFolderBrowserItem(
    private val items: List<String>,
    private val accountIsCurrent: () -> Boolean,
    private val onDismiss: () -> Unit,
    private val store: GrokProjectStore,
    private val accountId: String,
    private val onPick: (String) -> Unit,
    private val snapshot: MutableState<GrokProjectSnapshot>,
    private val source: MutableState<String>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val dir = items[index]
        return ProjectRow(
            path = dir,
            pinned = false,
            onPick = remember(accountIsCurrent, onDismiss, store, accountId, onPick, dir) {
                PickPathAction(dir, accountIsCurrent, onDismiss, onPick, snapshot, source, store, accountId)
            },
            onPin = remember(accountIsCurrent, store, accountId, dir) {
                TogglePinAction(dir, snapshot, accountIsCurrent, store, accountId, source)
            },
        )
    }
}
