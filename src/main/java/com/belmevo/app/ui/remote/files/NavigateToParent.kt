/*
 * Moves one level up by asking the engine for the current path's parent and passing it to
 * navigate.
 */
package com.belmevo.app.ui.remote.files

import android.content.Context

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.belmevo.app.util.L10n

import kotlinx.coroutines.CoroutineScope

internal suspend fun navigateToParent(
    scope: CoroutineScope,
    engine: RemoteFileTaskEngine,
    current: String,
    token: MutableIntState,
    history: MutableState<List<String>>,
    path: MutableState<String>,
    selecting: MutableState<Boolean>,
    selection: MutableState<Set<String>>,
    phase: MutableState<BrowsePhase>,
    copy: L10n.RemoteFiles,
    dialog: MutableState<SheetDialog?>,
    context: Context
) {
    val parent = engine.parentPath(current)
    // Going through navigate, rather than setting path here, keeps parent moves on the same token,
    // history and selection holders as other navigation.
    navigate(scope, token, engine, history, path, selecting, selection, phase, copy, dialog, context, parent, true)
}
