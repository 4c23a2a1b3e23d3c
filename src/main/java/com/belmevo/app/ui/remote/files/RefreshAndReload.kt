package com.belmevo.app.ui.remote.files

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.belmevo.app.util.L10n

/**
 * Re-lists [path] flagging the pull-to-refresh spinner for the duration. The spinner is
 * cleared in `finally` so any exit path — success, error, or cancellation — frees the
 * indicator.
 */
internal suspend fun refreshAndReload(
    refreshing: MutableState<Boolean>,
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
    // Set before the call so the spinner shows while reload suspends; errors and cancellation
    // still propagate after finally clears it.
    refreshing.value = true
    try {
        reload(engine, token, path, phase, selecting, selection, history, copy, dialog, context)
    } finally {
        refreshing.value = false
    }
}
