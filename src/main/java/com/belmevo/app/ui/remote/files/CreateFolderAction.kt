/*
 * Builds a no-argument lambda that forwards every captured state holder to createFolder, suitable
 * as a click handler.
 */
package com.belmevo.app.ui.remote.files

import android.content.Context

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.belmevo.app.util.L10n

import kotlinx.coroutines.CoroutineScope

/**
 * Calling this runs nothing; each call of the returned lambda invokes createFolder once with the
 * same holders.
 */
internal fun createFolderAction(
    atRoot: Boolean,
    copy: L10n.RemoteFiles,
    scope: CoroutineScope,
    context: Context,
    path: MutableState<String>,
    phase: MutableState<BrowsePhase>,
    engine: RemoteFileTaskEngine,
    token: MutableIntState,
    selecting: MutableState<Boolean>,
    selection: MutableState<Set<String>>,
    history: MutableState<List<String>>,
    dialog: MutableState<SheetDialog?>
): () -> Unit = {
    createFolder(atRoot, copy, scope, context, path, phase, engine, token, selecting, selection, history, dialog)
}
