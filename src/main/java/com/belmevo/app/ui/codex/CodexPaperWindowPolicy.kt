/*
 * Drives the shared Paper virtualizer for Codex rows. One effect watches the list's layout and
 * turns each new row list into at most one window request. Another answers system memory pressure
 * by asking to shrink loaded history to ten viewports around what is visible. Both map rows to
 * source positions through each block's historyRange start. Both read their inputs through
 * rememberUpdatedState, so the long-lived effects see fresh values without restarting.
 */
package com.belmevo.app.ui.codex

import android.content.ComponentCallbacks2
import android.content.res.Configuration
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.platform.LocalContext
import com.belmevo.app.ui.cc.CCPaperFrame
import com.belmevo.app.ui.cc.CCPaperWindowGeometry
import com.belmevo.app.ui.cc.CCPaperWindowPolicy
import com.belmevo.app.ui.cc.CCPaperWindowRequest
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min

/**
 * Codex-specific sizing over the shared Paper virtualizer.
 */
internal object CodexPaperWindowPolicy {
    const val openEntries = 480
    const val locateRadiusEntries = 120
    const val memoryWarningKeepScreens = 10.0
    const val attachPageEntries = 240
    const val detachedTailEntries = 512
    /**
     * Screen-based thresholds and row caps handed to the shared geometry when it builds window
     * requests.
     */
    val limits = CCPaperWindowPolicy.Limits(
        localAttachTriggerScreens = 3.0,
        unloadAboveScreens = 40.0,
        keepScreens = 30.0,
        unloadMarginScreens = 6.0,
        hardRowCap = 2_000,
        trimRowsTo = 1_500,
    )
}

@Composable
fun CodexPaperWindowEffect(
    list: LazyListState,
    rows: List<CodexBlock>,
    leadingItems: Int,
    following: Boolean,
    detached: Boolean,
    enabled: Boolean,
    canAttachOlder: () -> Boolean,
    onRequest: (CCPaperWindowRequest) -> Unit,
) {
    val currentRows by rememberUpdatedState(rows)
    val currentLeading by rememberUpdatedState(leadingItems)
    val currentFollowing by rememberUpdatedState(following)
    val currentDetached by rememberUpdatedState(detached)
    val currentEnabled by rememberUpdatedState(enabled)
    val currentCanAttach by rememberUpdatedState(canAttachOlder)
    val currentRequest by rememberUpdatedState(onRequest)
    LaunchedEffect(list) {
        var preparedRows: List<CodexBlock>? = null
        snapshotFlow { list.layoutInfo to currentRows }.collect { (layout, blocks) ->
            if (!currentEnabled || blocks === preparedRows || blocks.isEmpty()) return@collect
            val frame = CCPaperWindowGeometry.frame(layout, blocks.size, { blocks[it].id }, currentLeading) ?: return@collect
            val request = CCPaperWindowGeometry.request(frame, currentFollowing && !currentDetached, currentDetached, currentCanAttach(), CodexPaperWindowPolicy.limits) {
                blocks.getOrNull(it)?.historyRange?.first
            } ?: return@collect
            // Recorded only after a request exists, so frames that yield no request are retried on
            // later layout changes.
            preparedRows = blocks
            currentRequest(request)
        }
    }
}

// Keeps ten viewports' worth of rows on each side of the visible range.
internal fun codexMemoryKeep(frame: CCPaperFrame, sourceIndexAt: (Int) -> Int?): Pair<Int, Int>? {
    // Rows per ten viewports, rounded up: a viewport of 2,000 with an average row of 150 gives
    // ceil(133.3) = 134 rows on each side.
    val buffer = ceil(frame.viewport * 10.0 / frame.averageRow).toInt()
    val lower = max(0, frame.firstRow - buffer)
    val upper = min(frame.rows - 1, frame.lastRow + buffer)
    // Scans inward from each edge for the nearest row with a source index; if no row in the range
    // has one, the result is null.
    val start = (lower..upper).firstNotNullOfOrNull(sourceIndexAt) ?: return null
    val end = (upper downTo lower).firstNotNullOfOrNull(sourceIndexAt) ?: return null
    // The end is exclusive and becomes Int.MAX_VALUE when the window reaches the last row, leaving
    // the range open to the end.
    return start to if (upper == frame.rows - 1) Int.MAX_VALUE else end + 1
}

@Composable
fun CodexPaperMemoryTrimEffect(
    list: LazyListState,
    rows: List<CodexBlock>,
    leadingItems: Int,
    onShrink: (Int, Int) -> Unit,
) {
    val context = LocalContext.current
    val currentRows by rememberUpdatedState(rows)
    val currentLeading by rememberUpdatedState(leadingItems)
    val currentShrink by rememberUpdatedState(onShrink)
    DisposableEffect(context, list) {
        val callbacks = object : ComponentCallbacks2 {
            override fun onConfigurationChanged(newConfig: Configuration) = Unit

            // Low memory is handled as the most severe trim level.
            @Deprecated("Deprecated in Java")
            override fun onLowMemory() = onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_COMPLETE)

            override fun onTrimMemory(level: Int) {
                // Acts on RUNNING_LOW, RUNNING_CRITICAL and the background levels; UI_HIDDEN alone
                // is ignored.
                if (level < ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW || level == ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) return
                val blocks = currentRows
                if (blocks.isEmpty()) return
                val frame = CCPaperWindowGeometry.frame(list.layoutInfo, blocks.size, { blocks[it].id }, currentLeading) ?: return
                codexMemoryKeep(frame) { blocks.getOrNull(it)?.historyRange?.first }?.let { (first, end) ->
                    currentShrink(first, end)
                }
            }
        }
        context.registerComponentCallbacks(callbacks)
        // Unregistering on dispose, or when the context or list changes, keeps the callbacks from
        // outliving the composition.
        onDispose { context.unregisterComponentCallbacks(callbacks) }
    }
}
