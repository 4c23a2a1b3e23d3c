/*
 * Zero-argument tap callback for one row of a loaded listing: it captures the row's entry, the
 * phase it was built in, and the browser's shared Compose state, then delegates to tap, which
 * decides what the tap does.
 */
package com.belmevo.app.ui.remote.files

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.belmevo.app.util.L10n
import kotlinx.coroutines.CoroutineScope

/** Handles a tap on [entry] in the loaded listing. */
internal class SelectionTapAction(
    private val entry: RemoteFileEntry,
    private val current: BrowsePhase,
    private val capabilities: State<RemoteFileTransferCapabilities>,
    private val selecting: MutableState<Boolean>,
    private val selection: MutableState<Set<String>>,
    private val scope: CoroutineScope,
    private val token: MutableIntState,
    private val engine: RemoteFileTaskEngine,
    private val history: MutableState<List<String>>,
    private val path: MutableState<String>,
    private val phase: MutableState<BrowsePhase>,
    private val copy: L10n.RemoteFiles,
    private val dialog: MutableState<SheetDialog?>,
    private val context: Context,
) : () -> Unit {
    override fun invoke() {
        // The cast needs current to be BrowsePhase.Loaded or throws ClassCastException, and it
        // uses the phase captured at construction, not phase.value.
        tap(
            capabilities, selecting, selection, scope, token,
            engine, history, path, phase, copy, dialog, context,
            entry, current as BrowsePhase.Loaded,
        )
    }
}
