/*
 * Suspending adapter that forwards to loadMore with the shared loading flag, token, engine and
 * phase.
 */
package com.belmevo.app.ui.remote.files

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/** Appends the next page of the loaded listing [current]. */
internal suspend fun loadMoreSheet(
    current: BrowsePhase,
    scope: CoroutineScope,
    loadingMore: MutableState<Boolean>,
    token: MutableIntState,
    engine: RemoteFileTaskEngine,
    phase: MutableState<BrowsePhase>,
) {
    // The cast throws ClassCastException unless current is BrowsePhase.Loaded, so callers must
    // pass a loaded phase.
    loadMore(scope, loadingMore, token, engine, phase, current as BrowsePhase.Loaded)
}
