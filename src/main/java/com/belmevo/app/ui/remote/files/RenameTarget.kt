/*
 * Renames one remote entry through the engine using the directory and original name held by the
 * Rename dialog state, toasts on failure, then reloads the listing.
 */
package com.belmevo.app.ui.remote.files

import android.content.Context

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.belmevo.app.util.L10n

import java.util.concurrent.CancellationException

internal suspend fun renameTarget(
    engine: RemoteFileTaskEngine,
    current: SheetDialog.Rename,
    name: String,
    copy: L10n.RemoteFiles,
    context: Context,
    token: MutableIntState,
    path: MutableState<String>,
    phase: MutableState<BrowsePhase>,
    selecting: MutableState<Boolean>,
    selection: MutableState<Set<String>>,
    history: MutableState<List<String>>,
    dialog: MutableState<SheetDialog?>
) {
    try {
        engine.rename(current.directory, current.original, name)
    } catch (e: CancellationException) {
        // Cancellation must propagate instead of being reported as a failed rename
        throw e
    } catch (e: Exception) {
        // Ordinary failures are only toasted, so control still reaches the reload and the dialog
        // state is not touched here.
        toast(context, copy.renameFailed)
    }
    reload(engine, token, path, phase, selecting, selection, history, copy, dialog, context)
}
