/*
 * Loads older chat history through a suspend callback and, after each page, measures off screen
 * how tall the rows before a boundary would paint, then asks HistoryFillPolicy whether to load
 * again. A load run starts in three ways: initial preparation, a short list that cannot scroll, or
 * the reader's own scroll reaching the top. A run is cancelled when the tracked finger crosses the
 * gesture test during a drag, when following turns on, or when the navigation intent changes. The
 * returned PaperHistoryLoader is the shared state, and the composable sets its probe check and
 * retry action. While loader.probe is set, a zero-size SubcomposeLayout measures the rows and
 * completes the probe's result.
 */
package com.belmevo.app.ui.chat

import androidx.compose.foundation.interaction.DragInteraction
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerId
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.SubcomposeLayout
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

/**
 * Reads events in the Initial pass without consuming them. The tracker follows one pressed pointer
 * and resets whenever that pointer changes, every pointer lifts, or the list is not dragging.
 */
fun Modifier.paperHistoryReverse(loader: PaperHistoryLoader): Modifier =
    pointerInput(loader) {
        val tracker = HistoryReverseGesture(viewConfiguration.touchSlop)
        awaitPointerEventScope {
            var owned: PointerId? = null
            while (true) {
                val event = awaitPointerEvent(PointerEventPass.Initial)
                // Prefers the pointer already owned while it stays pressed, and otherwise takes
                // the first pressed one.
                val change = event.changes.firstOrNull { it.id == owned && it.pressed }
                    ?: event.changes.firstOrNull { it.pressed }
                if (change == null || change.id != owned || !loader.dragging) {
                    tracker.reset()
                    owned = change?.id
                }
                // Feeds the vertical delta of a single event; only a true answer during a list
                // drag cancels the running load.
                if (change?.pressed == true && loader.dragging && tracker.onFingerMove(change.position.y - change.previousPosition.y)) {
                    loader.cancelForScroll()
                }
            }
        }
    }

/**
 * True only when there are items, the viewport has been measured above 1 px, and all content fits,
 * so neither direction can scroll.
 */
private fun LazyListState.isShort(): Boolean {
    val info = layoutInfo
    return info.totalItemsCount > 0 &&
        info.viewportSize.height > 1 &&
        !canScrollBackward &&
        !canScrollForward
}

@Composable
fun <T> ContinuousHistoryPager(
    list: LazyListState,
    rows: List<T>,
    key: (T) -> String,
    following: Boolean,
    hasOlder: Boolean,
    loadPage: suspend () -> Boolean,
    prefetchPage: (suspend () -> Unit)? = null,
    modifier: Modifier = Modifier,
    spacing: Dp = 0.dp,
    navigationIntent: Any? = null,
    boundaryKey: String? = null,
    sourceRange: ((T) -> IntRange?)? = null,
    prepareInitial: Boolean = false,
    initialSourceReady: Boolean = rows.isNotEmpty(),
    paperScope: Any? = null,
    fillShortPaper: Boolean = false,
    content: @Composable (T) -> Unit,
): PaperHistoryLoader {
    val scope = rememberCoroutineScope()
    // A new list or paperScope gives a fresh loader, and the DisposableEffect below cancels the
    // old one.
    val loader = remember(list, paperScope) {
        PaperHistoryLoader(scope).apply { preparingInitial = prepareInitial }
    }
    loader.classifyInitialPreparation(prepareInitial)
    // These states let the long-running coroutines read the latest arguments without restarting.
    val boundary by rememberUpdatedState(boundaryKey)
    val rowsNow by rememberUpdatedState(rows)
    val keyNow by rememberUpdatedState(key)
    val sourceNow by rememberUpdatedState(sourceRange)
    val followingNow by rememberUpdatedState(following)
    val hasOlderNow by rememberUpdatedState(hasOlder)
    val loadNow by rememberUpdatedState(loadPage)
    val prefetchNow by rememberUpdatedState(prefetchPage)
    DisposableEffect(loader) { onDispose { loader.cancel() } }
    LaunchedEffect(loader, following) { if (following && !loader.preparingInitial) loader.cancelForScroll() }
    LaunchedEffect(loader, navigationIntent) {
        // 导航意图变化时，若初次准备已结束，则撤销进行中的读取。
        if (!loader.preparingInitial) loader.cancelForScroll()
    }
    // Uses the same three cases as the measuring condition below, so a probe is measurable only
    // when the layout can produce a height for it.
    loader.probeMeasurable = { probe ->
        probe.emptyPaper || probe.sourceBoundary != null || rowsNow.any { keyNow(it) == probe.boundary }
    }
    // The short, empty, boundary and source values are captured once per call, and every loop pass
    // reuses them.
    val start: () -> Unit = {
        val short = fillShortPaper && list.isShort()
        val empty = loader.preparingInitial || rowsNow.isEmpty()
        val boundaryKey = boundary
            ?: rowsNow.firstOrNull()?.let(keyNow)
            ?: "__empty-paper__"
        val sourceBoundary = rowsNow.mapNotNull { sourceNow?.invoke(it)?.first }.minOrNull()
        loader.start {
            // With rows already shown, a page is loaded before measuring; empty paper measures
            // first.
            var loadBeforeProbe = !empty
            while (true) {
                // 仅在初次准备或短屏时，跟随态下仍继续补齐历史。
                if (!loader.preparingInitial && followingNow && !short) return@start
                if (loadBeforeProbe) {
                    if (!hasOlderNow) return@start
                    val loaded = loadNow()
                    // Stops here if the run was cancelled while loadNow suspended.
                    currentCoroutineContext().ensureActive()
                    if (!loaded) {
                        // A failed load counts as a read failure only if older history is still
                        // reported.
                        if (hasOlderNow) loader.failRead()
                        return@start
                    }
                    if (hasOlderNow) loader.prefetch(prefetchNow)
                }
                // 等待两帧后再读取视口的可用高度。
                withFrameNanos {}
                withFrameNanos {}
                val viewportSnapshot = snapshotFlow {
                    list.layoutInfo.viewportSize.height -
                        list.layoutInfo.beforeContentPadding -
                        list.layoutInfo.afterContentPadding
                }
                // The snapshot is content height without paddings; a null viewport ends the run.
                val viewport = loader.awaitReadableViewport(viewportSnapshot) ?: return@start
                val deferred = CompletableDeferred<Double>()
                // The target caps the measuring loop, e.g. an 800 px viewport gives 8000 px.
                val probe = PaperHistoryLoader.Probe(
                    boundary = boundaryKey,
                    sourceBoundary = sourceBoundary,
                    target = viewport * 10,
                    result = deferred,
                    emptyPaper = empty,
                )
                val paintedHeight = loader.awaitPaint(probe)
                // A missing height is passed as NaN. When more is needed, the loop loads another
                // page and measures again.
                if (!HistoryFillPolicy.needsMore(paintedHeight ?: Double.NaN, viewport.toDouble(), hasOlderNow)) return@start
                loadBeforeProbe = true
            }
        }
    }
    // The loader can rerun the same fill loop later as a retry.
    loader.retryAction = start
    val startNow by rememberUpdatedState(start)
    // Re-keyed on the preparation inputs; it starts only once the source is ready and no run is
    // active, failed or done.
    LaunchedEffect(loader, prepareInitial, initialSourceReady) {
        if (prepareInitial && !loader.initialPrepared && initialSourceReady && !loader.isLoading && !loader.failed) start()
    }
    if (fillShortPaper) {
        // snapshotFlow emits only changed values, so a start happens each time the condition turns
        // true.
        LaunchedEffect(list, loader) {
            snapshotFlow {
                hasOlderNow && !loader.preparingInitial && !loader.isLoading && !loader.failed &&
                    rowsNow.isNotEmpty() &&
                    list.isShort()
            }.collect { if (it) startNow() }
        }
    }
    val uprightIntent = PaperScrollOwnership(list, {}, {})
    // Mirrors list drag interactions into loader.dragging for the pointer modifier, and resets it
    // when re-keyed.
    LaunchedEffect(list, loader) {
        loader.dragging = false
        list.interactionSource.interactions.collect { interaction ->
            when (interaction) {
                is DragInteraction.Start -> loader.dragging = true
                is DragInteraction.Stop, is DragInteraction.Cancel -> loader.dragging = false
            }
        }
    }
    LaunchedEffect(list, loader) {
        snapshotFlow {
            Triple(list.layoutInfo.visibleItemsInfo, list.isScrollInProgress && uprightIntent.value, list.layoutInfo.viewportSize.height)
        }.collect { (visible, readerOwnedMotion, viewport) ->
            val first = visible.firstOrNull() ?: return@collect
            // Estimates the content above the viewport as index times the average visible height,
            // minus the offset. Index 0 at offset 0 gives 0, the top, so a start can happen; index
            // 2 at 100 px and offset -30 gives 230.
            val averageItemHeight = visible.map { it.size }.average().coerceAtLeast(1.0)
            val virtualBeforeContent = first.index * averageItemHeight - first.offset
            if (readerOwnedMotion && !followingNow && hasOlderNow && viewport > 1 && virtualBeforeContent <= 0) startNow()
        }
    }
    loader.probe?.let { active ->
        SubcomposeLayout(modifier) { constraints ->
            val boundaryIndex = rows.indexOfFirst { key(it) == active.boundary }
            // Empty paper measures every row. A source boundary keeps rows whose range ends before
            // it. Otherwise the rows before the boundary key are kept, and a missing key keeps
            // none.
            val prior = if (active.emptyPaper) {
                rows
            } else if (active.sourceBoundary != null) {
                rows.filter { sourceRange?.invoke(it)?.let { range -> range.last < active.sourceBoundary } == true }
            } else {
                rows.take(boundaryIndex.coerceAtLeast(0))
            }
            // An unbounded width cannot be measured, so it yields NaN.
            val painted = if ((active.emptyPaper || active.sourceBoundary != null || boundaryIndex >= 0) &&
                constraints.maxWidth != Int.MAX_VALUE
            ) {
                var height = 0.0
                // Walks up from the boundary, adding the tallest placeable plus spacing per row:
                // 300 and 500 px with 8 px spacing give 816.
                for (row in prior.asReversed()) {
                    val placeables = subcompose(key(row)) { content(row) }
                        .map { it.measure(Constraints(maxWidth = constraints.maxWidth)) }
                    height += (placeables.maxOfOrNull { it.height } ?: 0) + spacing.roundToPx()
                    if (height >= active.target) break
                }
                height
            } else {
                Double.NaN
            }
            // A NaN or negative height leaves the deferred uncompleted.
            if (painted.isFinite() && painted >= 0.0) active.result.complete(painted)
            // Zero size keeps the measuring pass invisible.
            layout(0, 0) {}
        }
    }
    return loader
}
