package com.belmevo.app.ui.cursor

import kotlin.math.max
import kotlin.math.min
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

/**
 * Pure turn-window decisions for the paper.
 */
object CursorPaperWindowPolicy {
    const val openEvents = 1000
    const val attachPageEvents = 500
    /** Row count above which rows are trimmed regardless of height, and the count trimmed down to. */
    const val hardRowCap = 2_000
    const val trimRowsTo = 1_500
    // Block budget of the detached tail, and the slack allowed beyond it before it is trimmed.
    const val detachedTailBlocks = 512
    const val detachedTailSlack = 240
    // Window sizes, in screen heights.
    const val keepScreens = 30.0
    const val unloadAboveScreens = 40.0
    const val unloadMarginScreens = 6.0

    /** Distance from an edge, in screens, below which the next page is attached. */
    const val localAttachTriggerScreens = 3.0

    /** Screens kept beyond each visible edge under memory pressure. */
    const val memoryWarningKeepScreens = 10.0

    sealed interface Decision {
        data object None : Decision
        data class UnloadHead(val height: Double, val rows: Int) : Decision
        data class UnloadTail(val height: Double, val rows: Int) : Decision
        data object AttachOlder : Decision
        data object AttachNewer : Decision
    }

    /**
     * Attaches a page when an attachable edge is near, trims rows over [hardRowCap], and otherwise
     * unloads content once more than [unloadAboveScreens] lie outside the viewport.
     */
    fun decide(g: Geometry, canAttachOlder: Boolean, detached: Boolean): Decision {
        // Floored at one pixel so every threshold stays positive.
        val screen = max(g.viewport, 1.0)
        // Attaching is checked first, so no unload is decided while an attachable edge is near.
        if (canAttachOlder && g.above < screen * localAttachTriggerScreens) return Decision.AttachOlder
        if (detached && g.below < screen * localAttachTriggerScreens) return Decision.AttachNewer
        val margin = screen * unloadMarginScreens

        // Over the hard cap, trim down to trimRowsTo rows on the side that has room.
        if (g.rows > hardRowCap) {
            // This is the number of rows to drop. For example, 2300 rows drop 800.
            val keepRows = g.rows - trimRowsTo
            // An infinite height leaves only the row count as a limit.
            if (g.above >= g.below && g.above > margin) return Decision.UnloadHead(Double.POSITIVE_INFINITY, keepRows)
            if (!g.following && g.below > margin) return Decision.UnloadTail(Double.POSITIVE_INFINITY, keepRows)
        }
        val total = g.above + g.below
        // Unloading starts past 40 screens and trims back to 30. This gap keeps each unload from
        // triggering the next one at once.
        if (total <= screen * unloadAboveScreens) return Decision.None
        val excess = total - screen * keepScreens

        // Drop from the longer side; equality prefers the head.
        if (g.above >= g.below) {
            // Never drop within six screens of the viewport. For example, a 1000 px screen with
            // above 45000 and below 0 gives excess 15000, so head is 15000.
            val head = min(excess, g.above - margin)
            // Amounts of one screen or less are not worth unloading.
            return if (head > screen) Decision.UnloadHead(head, Int.MAX_VALUE) else Decision.None
        }
        if (g.following) return Decision.None // Following keeps the tail.
        val tail = min(excess, g.below - margin)
        return if (tail > screen) Decision.UnloadTail(tail, Int.MAX_VALUE) else Decision.None
    }

    /** Pixel heights of the content above and below the viewport. */
    data class Geometry(val above: Double, val below: Double, val viewport: Double, val rows: Int, val following: Boolean)

    private fun isUser(block: CursorTranscriptBlock) = "user" in block.kind && "tool" !in block.kind

    /**
     * Snap [index] back to the nearest user turn at or before it, clamped to the list. Returns
     * [index] unchanged when no user row precedes it.
     */
    fun userAligned(blocks: List<CursorTranscriptBlock>, index: Int): Int {
        // An empty list gives -1, which skips the loop.
        val start = minOf(index, blocks.size - 1)
        var i = start
        while (i >= 0) {
            if (isUser(blocks[i])) return i
            i -= 1
        }
        return index
    }

    /**
     * Start of the detached live tail once it exceeds [detachedTailBlocks] plus [detachedTailSlack]:
     * the user turn at or before the last [detachedTailBlocks] blocks. Returns 0 when within budget
     * or when no such user turn exists.
     */
    fun detachedTrim(blocks: List<CursorTranscriptBlock>): Int {
        // Trimming waits until 752 blocks. For example, 800 blocks give raw 288.
        if (blocks.size <= detachedTailBlocks + detachedTailSlack) return 0
        val raw = blocks.size - detachedTailBlocks
        val cut = userAligned(blocks, raw)
        // The result is 0, not raw, when no user turn precedes it.
        return if (cut in blocks.indices && isUser(blocks[cut])) cut else 0
    }

    /**
     * First row of the current segment: the user turn at or before the later of [cut] and the last
     * [detachedTailBlocks] blocks, or that position itself when no user turn is found.
     */
    fun detachedSegmentStart(blocks: List<CursorTranscriptBlock>, cut: Int): Int {
        // The segment never starts before cut.
        val rawTarget = maxOf(cut, blocks.size - detachedTailBlocks)
        val target = userAligned(blocks, rawTarget)
        return if (target in blocks.indices && isUser(blocks[target])) target else rawTarget
    }
}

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
                canAttachOlder = currentCanAttachOlder(),
                userTurnFrom = { anchor -> snapshotRows.userTurnFrom(anchor) },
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
                    info = list.layoutInfo,
                    rowCount = snapshotRows.size,
                    keyAt = { index -> snapshotRows[index].id },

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
