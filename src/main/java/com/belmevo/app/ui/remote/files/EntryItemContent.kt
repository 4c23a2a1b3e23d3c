/*
 * Renders one row of a remote file listing for a lazy list. invoke picks the entry at the index
 * and derives root, selection and modify flags from the loaded browse path and shared Compose
 * state. It then builds remembered tap, info and delete actions and hands everything to EntryRow.
 */
package com.belmevo.app.ui.remote.files

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.belmevo.app.util.L10n
import kotlinx.coroutines.CoroutineScope

/**
 * Holds the listing snapshot and the shared mutable states that the tap, rename and delete actions
 * read and write, so one instance can serve every index.
 */
class EntryItemContent(
    private val items: List<RemoteFileEntry>,
    private val current: BrowsePhase,
    private val canMutate: Boolean,
    private val capabilitiesDelegate: State<RemoteFileTransferCapabilities>,
    private val coroutineScope: CoroutineScope,
    private val engine: RemoteFileTaskEngine,
    private val context: Context,
    private val selectingDelegate: MutableState<Boolean>,
    private val selectionDelegate: MutableState<Set<String>>,
    private val tokenDelegate: MutableIntState,
    private val historyDelegate: MutableState<List<String>>,
    private val pathDelegate: MutableState<String>,
    private val phaseDelegate: MutableState<BrowsePhase>,
    private val copy: L10n.RemoteFiles,
    private val dialogDelegate: MutableState<SheetDialog?>,
) {
    @Composable operator fun invoke(itemScope: LazyItemScope, index: Int) {
        val entry = items[index]
        // Requires current to be BrowsePhase.Loaded, or this cast throws. An empty path marks the
        // root, where selection mode and modification both stay off.
        val pathEmpty = (current as BrowsePhase.Loaded).path.isEmpty()
        val selectionMode = selectingDelegate.value &&
            (current as BrowsePhase.Loaded).path.isNotEmpty()
        val selected = selectionDelegate.value.contains(entry.name)
        val canModify =  canMutate && (current as BrowsePhase.Loaded).path.isNotEmpty()
        // Rebuilt when entry or current changes. It receives the State objects themselves, so it
        // reads their latest values when tapped.
        val onSelect: () -> Unit = remember(capabilitiesDelegate, coroutineScope, engine, context, entry, current) {
            SelectionTapAction(entry = entry, current = current, capabilities = capabilitiesDelegate, selecting = selectingDelegate, selection = selectionDelegate, scope = coroutineScope, token = tokenDelegate, engine = engine, history = historyDelegate, path = pathDelegate, phase = phaseDelegate, copy = copy, dialog = dialogDelegate, context = context)
        }
        val onInfo: () -> Unit = remember(current, entry) { RenameAction(current = current, entry = entry, dialog = dialogDelegate) }
        val onDelete: () -> Unit = remember(entry) { DeleteAction(entry = entry, dialog = dialogDelegate) }
        EntryRow(
            entry = entry,
            pathEmpty = pathEmpty,
            selectionMode = selectionMode,
            selected = selected,
            canModify = canModify,
            onSelect = onSelect,
            onInfo = onInfo,
            onDelete = onDelete,
        )
    }
}
