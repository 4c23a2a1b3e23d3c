/*
 * Zero-argument callback that captures the browser's shared Compose state, coroutine scope and
 * task engine, then forwards them unchanged to fetchSelection when invoked, so a click handler
 * needs no arguments.
 */
package com.belmevo.app.ui.remote.files

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/** Fetch the current selection. */
internal class FetchSelectionAction(
    private val scope: CoroutineScope,
    private val phase: MutableState<BrowsePhase>,
    private val selection: MutableState<Set<String>>,
    private val selecting: MutableState<Boolean>,
    private val canMutate: Boolean,
    private val engine: RemoteFileTaskEngine,
    private val conflict: MutableState<ConflictPrompt?>,
    private val tab: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        // Passes state holders, so fetchSelection reads values current at invocation.
        fetchSelection(
            scope, phase, selection, selecting, canMutate, engine, conflict, tab,
        )
    }
}
