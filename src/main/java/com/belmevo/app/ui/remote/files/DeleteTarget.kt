/*
 * Deletes one remote path through the engine, shows a toast on failure, and then reloads the
 * listing whichever way the delete ended.
 */
package com.belmevo.app.ui.remote.files

import android.content.Context

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.belmevo.app.util.L10n

import java.util.concurrent.CancellationException

internal suspend fun deleteTarget(
    engine: RemoteFileTaskEngine,
    target: String,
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
        // The engine's delete takes a list, so the single target is wrapped.
        engine.delete(listOf(target))
    } catch (e: CancellationException) {
        // Cancellation must propagate instead of being reported as a failed delete
        throw e
    } catch (e: Exception) {
        toast(context, copy.deleteFailed)
    }
    // Reached after success or an ordinary failure; a rethrown cancellation skips the reload.
    reload(engine, token, path, phase, selecting, selection, history, copy, dialog, context)
}
