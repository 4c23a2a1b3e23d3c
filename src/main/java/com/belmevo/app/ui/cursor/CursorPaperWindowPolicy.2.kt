package com.belmevo.app.ui.cursor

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
import kotlin.math.max

/**
 * Returns the id of the first "user" row at or after from, clamping a negative from to 0. Returns
 * null when from is past the end or no user row follows.
 */
fun List<CursorPaperItem>.userTurnFrom(from: Int): String? {
    var found: String? = null
    var current = max(0, from)
    while (current < size) {
        val row = this[current].row
        if (row.kind == "user") {
            found = row.id
            break
        }
        current += 1
    }
    return found
}

/** Observes list geometry and rows, asking for a window change when the visible frame calls for one. */
@Composable
fun CursorPaperWindowEffect(
    list: LazyListState,
    rows: List<CursorPaperItem>,
    leadingItems: Int,
    following: Boolean,
    detached: Boolean,
    enabled: Boolean,
    canAttachOlder: () -> Boolean,
    onRequest: (CursorPaperWindowRequest) -> Unit,
) {
    // The collector starts once per list state. Updated state lets it observe live rows,
    // leading items, following, detached and enabled changes without restarting.
    val currentRows by rememberUpdatedState(rows)
    val currentLeadingItems by rememberUpdatedState(leadingItems)
    val currentFollowing by rememberUpdatedState(following)
    val currentDetached by rememberUpdatedState(detached)
    val currentEnabled by rememberUpdatedState(enabled)
    val currentCanAttachOlder by rememberUpdatedState(canAttachOlder)
    val currentOnRequest by rememberUpdatedState(onRequest)
    LaunchedEffect(list) {
        var lastHandledRows: List<CursorPaperItem>? = null
        snapshotFlow { Pair(list.layoutInfo, currentRows) }.collect { (layout, snapshotRows) ->
            if (!currentEnabled) {
                return@collect
            }
            // Rows that already produced a request are not asked about again until the
            // caller supplies a new rows list.
            if (snapshotRows === lastHandledRows || snapshotRows.isEmpty()) {
                return@collect
            }
            val frame = CursorPaperWindowGeometry.frame(layout, snapshotRows.size, { index ->
                snapshotRows[index].id
            }, currentLeadingItems) ?: return@collect
            val request = CursorPaperWindowGeometry.request(
                frame = frame,
                following = currentFollowing && !currentDetached,
                detached = currentDetached,
                hasOlder = currentCanAttachOlder(),
                alignToUser = { anchor -> snapshotRows.userTurnFrom(anchor) },
            )
            if (request != null) {
                // Recorded before the callback so a recomposition with the same list cannot
                // trigger a repeat request.
                lastHandledRows = snapshotRows
                currentOnRequest(request)
            }
        }
    }
}

/**
 * Asks the caller to shrink the kept rows around the visible frame when the system reports
 * memory pressure; configuration changes are ignored.
 */
@Composable
fun CursorPaperMemoryTrimEffect(
    list: LazyListState,
    rows: List<CursorPaperItem>,
    leadingItems: Int,
    onShrink: (String?, String?) -> Unit,
) {
    val context = LocalContext.current
    val currentRows by rememberUpdatedState(rows)
    val currentLeadingItems by rememberUpdatedState(leadingItems)
    val currentShrink by rememberUpdatedState(onShrink)
    DisposableEffect(context, list) {
        val callbacks = object : ComponentCallbacks2 {
            override fun onTrimMemory(level: Int) {
                // Acts only on RUNNING_LOW and higher levels, except UI_HIDDEN, which reports only
                // that the UI left the screen, not memory pressure.
                if (level < ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW ||
                    level == ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN
                ) return
                val snapshotRows = currentRows
                if (snapshotRows.isEmpty()) return
                val frame = CursorPaperWindowGeometry.frame(
                    layout = list.layoutInfo,
                    rowCount = snapshotRows.size,
                    keyOf = { index -> snapshotRows[index].id },
                    leadingItems = currentLeadingItems,
                ) ?: return
                val keep = CursorPaperWindowGeometry.memoryKeep(frame)
                // No older anchor when the kept range already starts at row 0. One equal to the
                // first user turn in the list is dropped too, since cutting before it would remove
                // nothing.
                val olderAnchor = if (keep.first > 0) {
                    snapshotRows.userTurnFrom(keep.first)?.takeIf {
                        it != snapshotRows.userTurnFrom(0)
                    }
                } else {
                    null
                }
                // Null when no user turn follows the kept range, so nothing newer is cut. For
                // example, keep 10..20 with the next user row at 24 gives that row's id.
                val newerAnchor = snapshotRows.userTurnFrom(keep.last + 1)
                currentShrink(olderAnchor, newerAnchor)
            }

            override fun onLowMemory() {
                // Reported as the highest trim level so it always passes the filter above.
                onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_COMPLETE)
            }

            override fun onConfigurationChanged(newConfig: Configuration) = Unit
        }
        context.registerComponentCallbacks(callbacks)
        // Unregisters on dispose, so a new context or list state never leaves a stale callback
        // registered.
        onDispose { context.unregisterComponentCallbacks(callbacks) }
    }
}
