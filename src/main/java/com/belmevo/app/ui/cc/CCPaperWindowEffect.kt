/*
 * Two composables compare a LazyListState with a list of CCBlock rows and report results through
 * callbacks. CCPaperWindowEffect watches layout and rows with snapshotFlow. It builds a frame with
 * CCPaperWindowGeometry and sends at most one request for each distinct rows list.
 * CCPaperMemoryTrimEffect keeps ComponentCallbacks2 registered while it is composed. On memory
 * pressure it uses memoryKeep to work out a source-index range around the viewport and passes that
 * range to onShrink. Both read their parameters through rememberUpdatedState, so effects keyed
 * only on list or context see current values without restarting.
 */
package com.belmevo.app.ui.cc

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
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min

@Composable
fun CCPaperWindowEffect(
    list: LazyListState,
    rows: List<CCBlock>,
    leadingItems: Int,
    following: Boolean,
    detached: Boolean,
    enabled: Boolean,
    canAttachOlder: () -> Boolean,
    onRequest: (CCPaperWindowRequest) -> Unit
) {
    val currentRows by rememberUpdatedState(rows)
    val currentLeadingItems by rememberUpdatedState(leadingItems)
    val currentFollowing by rememberUpdatedState(following)
    val currentDetached by rememberUpdatedState(detached)
    val currentEnabled by rememberUpdatedState(enabled)
    val currentCanAttachOlder by rememberUpdatedState(canAttachOlder)
    val currentOnRequest by rememberUpdatedState(onRequest)
    LaunchedEffect(list) {
        // Holds the rows list that last produced a request, compared by identity.
        var answeredRows: List<CCBlock>? = null
        snapshotFlow { list.layoutInfo to currentRows }.collect { (info, snapshot) ->
            if (!currentEnabled) return@collect
            // After one answer, layout changes on the same list instance are ignored until a new
            // list arrives.
            if (snapshot === answeredRows || snapshot.isEmpty()) return@collect
            val frame = CCPaperWindowGeometry.frame(
                info,
                snapshot.size,
                { snapshot[it].id },
                currentLeadingItems
            ) ?: return@collect
            // Following only counts while not detached.
            val request = CCPaperWindowGeometry.request(
                frame,
                currentFollowing && !currentDetached,
                currentDetached,
                currentCanAttachOlder()
            ) { snapshot.getOrNull(it)?.sourceIndex } ?: return@collect
            // This is set only after a non-null request, so frames that produced nothing are
            // retried on the next layout change.
            answeredRows = snapshot
            currentOnRequest(request)
        }
    }
}

internal fun CCPaperWindowGeometry.memoryKeep(
    frame: CCPaperFrame,
    sourceIndexAt: (Int) -> Int?
): Pair<Int, Int>? {
    // The radius covers ten viewports of rows, for example viewport 800 and averageRow 40 give 200
    // rows on each side.
    val radius = ceil(frame.viewport * 10.0 / frame.averageRow).toInt()
    val first = max(0, frame.firstRow - radius)
    val last = min(frame.rows - 1, frame.lastRow + radius)
    // If no row in the widened range maps to a source index, nothing is trimmed.
    val start = (first..last).firstNotNullOfOrNull(sourceIndexAt) ?: return null
    // The end is exclusive: the last mapped source index plus one.
    val end = (last downTo first).firstNotNullOfOrNull(sourceIndexAt)?.plus(1) ?: return null
    // When the range reaches the final row, the end is left open as Int.MAX_VALUE.
    return start to if (last == frame.rows - 1) Int.MAX_VALUE else end
}

@Composable
fun CCPaperMemoryTrimEffect(
    list: LazyListState,
    rows: List<CCBlock>,
    leadingItems: Int,
    onShrink: (Int, Int) -> Unit
) {
    val context = LocalContext.current
    val currentRows by rememberUpdatedState(rows)
    val currentLeadingItems by rememberUpdatedState(leadingItems)
    val currentOnShrink by rememberUpdatedState(onShrink)
    DisposableEffect(context, list) {
        val callbacks = object : ComponentCallbacks2 {
            override fun onTrimMemory(level: Int) {
                // Only react to real memory pressure, not to the UI merely being hidden.
                if (level < ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW ||
                    level == ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN
                ) return
                // The rows are read once, so the index lambdas below all see the same list.
                val snapshot = currentRows
                if (snapshot.isEmpty()) return
                val frame = CCPaperWindowGeometry.frame(
                    list.layoutInfo,
                    snapshot.size,
                    { snapshot[it].id },
                    currentLeadingItems
                ) ?: return
                val keep = CCPaperWindowGeometry.memoryKeep(frame) { snapshot.getOrNull(it)?.sourceIndex }
                    ?: return
                currentOnShrink(keep.first, keep.second)
            }

            @Deprecated("Deprecated in Java")
            override fun onLowMemory() = onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_COMPLETE)

            override fun onConfigurationChanged(newConfig: Configuration) {}
        }
        // The callbacks are registered again whenever context or list changes, and onDispose
        // removes the old ones.
        context.registerComponentCallbacks(callbacks)
        onDispose { context.unregisterComponentCallbacks(callbacks) }
    }
}
