/*
 * Suspending adapter that re-lists the current path by handing every argument unchanged to reload,
 * with no spinner handling, unlike refreshAndReload.
 */
package com.belmevo.app.ui.remote.files

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.belmevo.app.util.L10n

/** Re-lists the current [path]. */
internal suspend fun reloadSheet(
    engine: RemoteFileTaskEngine,
    token: MutableIntState,
    path: MutableState<String>,
    phase: MutableState<BrowsePhase>,
    selecting: MutableState<Boolean>,
    selection: MutableState<Set<String>>,
    history: MutableState<List<String>>,
    copy: L10n.RemoteFiles,
    dialog: MutableState<SheetDialog?>,
    context: Context,
) {
    // Passes the path state itself, so reload reads its value at call time.
    reload(engine, token, path, phase, selecting, selection, history, copy, dialog, context)
}
