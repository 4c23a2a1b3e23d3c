/*
 * Decides when the chat list window should load older or newer records or drop rows, and wires
 * that decision into Compose. decide works on pixel distances above and below the visible rows. It
 * checks attaching first, then the row cap, then trims the total height back toward keepScreens
 * viewports. The user-aligned helpers move cut points back to a user row where one exists.
 * GrokPaperWindowEffect runs layout snapshots through GrokPaperWindowGeometry and stays quiet for
 * a rows list it has already answered. GrokPaperMemoryTrimEffect answers system trim-memory
 * callbacks with the block ids that bound the rows to keep.
 */
package com.belmevo.app.ui.grok

import android.content.ComponentCallbacks2
import android.content.res.Configuration
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.platform.LocalContext

/** 窗口加载与裁剪策略 */
object GrokPaperWindowPolicy {
    const val attachPageRecords = 120

    const val openRecords = attachPageRecords * 2

    /**
     * Attaching starts when less than three viewports of content are left above, or below when
     * detached.
     */
    const val localAttachTriggerScreens = 3.0

    /** 上下屏距之和超过视高 ×40 起裁剪 */
    const val unloadAboveScreens = 40.0

    /** 裁到的目标水位：视高 ×30 */
    const val keepScreens = 30.0
    /**
     * Height-based trims always leave at least six viewports of content on the trimmed side.
     */
    const val unloadMarginScreens = 6.0

    /** 行数硬上限：超过后按行数裁剪 */
    const val hardRowCap = 2000
    /**
     * Row-cap trims ask to remove rows - trimRowsTo rows, capped by the rows outside the visible
     * range.
     */
    const val trimRowsTo = 1500

    /**
     * detachedTrim only acts once rows exceed 512 + 240 = 752, so a little growth past 512 does
     * not trim each time.
     */
    const val detachedTailRecords = 512
    const val detachedTailSlack = 240

    /** 内存告警时可见区上下各保留的屏数 */
    const val memoryWarningKeepScreens = 10.0

    /**
     * above and below are estimated pixel distances from the viewport edges to the first and last
     * rows.
     */
    data class Geometry(
        val above: Double,
        val below: Double,
        val viewport: Double,
        val rows: Int,
        val following: Boolean,
    )
    /**
     * An infinite height means only the row count limits the trim; Int.MAX_VALUE rows means only
     * the height does.
     */
    sealed interface Decision {
        data object None : Decision
        data object AttachOlder : Decision
        data object AttachNewer : Decision
        data class UnloadHead(val height: Double, val rows: Int) : Decision
        data class UnloadTail(val height: Double, val rows: Int) : Decision
    }

    /** 由几何决定加载或裁剪 */
    fun decide(g: Geometry, canAttachOlder: Boolean, detached: Boolean): Decision {
        // The viewport is floored at one pixel so the screen multiples below stay positive.
        val vp = maxOf(g.viewport, 1.0)
        // Attach requests come before any trimming, and older is checked before newer.
        if (canAttachOlder && g.above < localAttachTriggerScreens * vp) return Decision.AttachOlder
        if (detached && g.below < localAttachTriggerScreens * vp) return Decision.AttachNewer
        val margin = unloadMarginScreens * vp
        // 行数超过 hardRowCap 时裁到 trimRowsTo 行
        if (g.rows > hardRowCap) {
            // Example: 2300 rows give an excess of 800.
            val excess = g.rows - trimRowsTo
            // 上下距离相等时裁头
            if (g.above >= g.below && g.above > margin) return Decision.UnloadHead(Double.POSITIVE_INFINITY, excess)
            // A following list never trims its tail here. If neither side is past the margin, the
            // height checks below still run.
            if (!g.following && g.below > margin) return Decision.UnloadTail(Double.POSITIVE_INFINITY, excess)
        }
        // Example: viewport 1000, above 30000 and below 15000 sum to 45000 > 40000. The excess is
        // 45000 - 30000 = 15000, and the head trims min(15000, 30000 - 6000) = 15000 px.
        if (g.above + g.below <= unloadAboveScreens * vp) return Decision.None
        val excess = g.above + g.below - keepScreens * vp
        // The larger side is trimmed, and ties go to the head.
        if (g.above >= g.below) {
            val h = minOf(excess, g.above - margin)
            // A trim no taller than one viewport is skipped.
            return if (h > vp) Decision.UnloadHead(h, Int.MAX_VALUE) else Decision.None
        }
        if (g.following) return Decision.None  // 钉底永不因尾距驱逐
        val h = minOf(excess, g.below - margin)
        return if (h > vp) Decision.UnloadTail(h, Int.MAX_VALUE) else Decision.None
    }

    // 自 index（含）向前找最近的 user 行；找不到则返回 index
    fun userAligned(rows: List<GrokBlock>, index: Int): Int {
        // Clamping to rows.size - 1 keeps an index past the end in bounds. On an empty list, index
        // comes back unchanged.
        for (i in minOf(index, rows.size - 1) downTo 0) if (rows[i].isUser || rows[i].kind == "user") return i
        return index
    }

    // 头部切点退到所在回合的 user 行；找不到 user 行则保持原切点，切点越界返回 0
    fun alignedHeadCut(rows: List<GrokBlock>, cut: Int): Int {
        // A cut of zero, or one at or past the end, gives 0, so nothing is trimmed.
        if (cut <= 0 || cut >= rows.size) return 0
        val aligned = userAligned(rows, cut)
        return if (aligned < rows.size && (rows[aligned].isUser || rows[aligned].kind == "user")) aligned else cut
    }

    // 脱离模式的尾段起点：至多保留末尾 detachedTailRecords 行，并对齐到 user 行
    fun detachedSegmentStart(rows: List<GrokBlock>, cut: Int): Int =
        userAligned(rows, cut.coerceAtLeast(rows.size - detachedTailRecords)).coerceAtLeast(0)

    // 超出尾段容量加余量时返回头部要裁掉的行数，对齐到 user 行；否则为 0
    fun detachedTrim(rows: List<GrokBlock>): Int {
        // Example: with 800 rows, the cut starts at row 288 and moves back to the nearest user
        // row. Without one, nothing is trimmed.
        if (rows.size <= detachedTailRecords + detachedTailSlack) return 0
        val aligned = userAligned(rows, rows.size - detachedTailRecords)
        return if (rows[aligned].isUser || rows[aligned].kind == "user") aligned else 0
    }
}

/** Id of the first block in this item: the first tool of a tool group, otherwise the row's own id. */
internal fun GrokPaintItem.firstBlockId(): String? = when (val item = row) {
    is GrokTUIRow.ToolGroup -> item.tools.firstOrNull()?.id ?: id
    else -> item.id
}

/** Watches the list layout and reports a window request once per rows snapshot while enabled. */
@Composable
internal fun GrokPaperWindowEffect(
    list: LazyListState,
    rows: List<GrokPaintItem>,
    leadingItems: Int,
    following: Boolean,
    detached: Boolean,
    enabled: Boolean,
    canAttachOlder: () -> Boolean,
    onRequest: (GrokPaperWindowRequest) -> Unit,
) {
    // The long-lived collector below reads the latest arguments through these holders, without
    // restarting when they change.
    val currentRows = rememberUpdatedState(rows)
    val currentLeading = rememberUpdatedState(leadingItems)
    val currentFollow = rememberUpdatedState(following)
    val currentDetached = rememberUpdatedState(detached)
    val currentEnabled = rememberUpdatedState(enabled)
    val currentAttachOlder = rememberUpdatedState(canAttachOlder)
    val currentOnRequest = rememberUpdatedState(onRequest)

    // Keyed only on the list state, so the coroutine and its answeredRows survive recompositions.
    LaunchedEffect(list) {
        var answeredRows: List<GrokPaintItem>? = null
        // Emits again whenever the layout info or the rows list read here changes.
        snapshotFlow { list.layoutInfo to currentRows.value }.collect { (layout, snapshotRows) ->
            if (!currentEnabled.value || snapshotRows === answeredRows || snapshotRows.isEmpty()) return@collect
            val frame = GrokPaperWindowGeometry.frame(
                info = layout,
                rowCount = snapshotRows.size,
                keyAt = { snapshotRows[it].id },
                leadingItems = currentLeading.value,
            ) ?: return@collect
            // Following counts as off while detached, so a detached list may still trim its tail.
            val request = GrokPaperWindowGeometry.request(
                frame = frame,
                following = currentFollow.value && !currentDetached.value,
                detached = currentDetached.value,
                canAttachOlder = currentAttachOlder.value(),
                blockIdAt = { index -> snapshotRows.getOrNull(index)?.firstBlockId() },
            ) ?: return@collect
            answeredRows = snapshotRows
            currentOnRequest.value(request)
        }
    }
}

/** Asks the owner to drop rows outside the memory-keep range when the system reports memory pressure. */
@Composable
internal fun GrokPaperMemoryTrimEffect(
    list: LazyListState,
    rows: List<GrokPaintItem>,
    leadingItems: Int,
    onShrink: (before: String?, after: String?) -> Unit,
) {
    val context = LocalContext.current
    // The trim callback runs outside composition, so it reads rows, leading count and callback
    // through these holders.
    val currentRows = rememberUpdatedState(rows)
    val currentLeading = rememberUpdatedState(leadingItems)
    val currentShrink = rememberUpdatedState(onShrink)
    // Registers again when the context or list changes; onDispose removes the same callbacks
    // object.
    DisposableEffect(context, list) {
        val callbacks = object : ComponentCallbacks2 {
            override fun onTrimMemory(level: Int) {
                // Ignore mild levels and the plain "UI hidden" signal.
                if (level < ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW
                    || level == ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN
                ) return
                val snapshotRows = currentRows.value
                if (snapshotRows.isEmpty()) return
                // Uses the layout at callback time; when frame is null, nothing is trimmed.
                val frame = GrokPaperWindowGeometry.frame(
                    info = list.layoutInfo,
                    rowCount = snapshotRows.size,
                    keyAt = { snapshotRows[it].id },
                    leadingItems = currentLeading.value,
                ) ?: return
                val range = GrokPaperWindowGeometry.memoryKeep(frame)
                // before is the first kept row's block id, or null when keeping from row 0. after
                // is the first block past the kept range, or null when that range reaches the end.
                val before = if (range.first > 0) snapshotRows[range.first].firstBlockId() else null
                val after = snapshotRows.getOrNull(range.last + 1)?.firstBlockId()
                currentShrink.value(before, after)
            }

            override fun onConfigurationChanged(newConfig: Configuration) {}

            @Deprecated("Deprecated in Java")
            override fun onLowMemory() {
                // The low-memory signal maps to the most severe trim level, so it always passes
                // the level filter above.
                onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_COMPLETE)
            }
        }
        context.registerComponentCallbacks(callbacks)
        onDispose { context.unregisterComponentCallbacks(callbacks) }
    }
}
