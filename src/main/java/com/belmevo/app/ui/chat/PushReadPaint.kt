/*
 * Reports to PushReadEvidence when the watched lazy list rests at its end, after one frame.
 */
package com.belmevo.app.ui.chat

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.withFrameNanos

import com.belmevo.app.service.PushReadEvidence

/**
 * Publishes push read-through only after the LazyColumn reaches its end edge
 * and has painted that settled frame.
 */
@Composable
internal fun PushReadPaint(
    source: String,
    list: LazyListState,
    contentKey: Any?,
    atLatest: Boolean = true,
) {
    val revision = PushReadEvidence.revision.collectAsState()
    // Any key change, including a new evidence revision, cancels and restarts the watch.
    LaunchedEffect(source, list, contentKey, revision.value, atLatest) {
        if (!atLatest) return@LaunchedEffect
        // snapshotFlow emits only when this condition changes value.
        snapshotFlow {
            !list.canScrollForward &&
                !list.isScrollInProgress &&
                list.layoutInfo.visibleItemsInfo.isNotEmpty()
        }.collect { atPaintedEdge ->
            if (!atPaintedEdge) return@collect
            // Waits one frame so the settled layout is drawn before reporting.
            withFrameNanos { }
            // Read again after the frame, so a scroll begun in the meantime gives false.
            PushReadEvidence.painted(
                source = source,
                latest = !list.canScrollForward && !list.isScrollInProgress,
            )
        }
    }
}
