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
    // The effect is keyed only on list, so these hold the latest arguments without restarting it
    // and losing answeredRows.
    val currentRows = rememberUpdatedState(rows)
    val currentLeading = rememberUpdatedState(leadingItems)
    val currentFollow = rememberUpdatedState(following)
    val currentDetached = rememberUpdatedState(detached)
    val currentEnabled = rememberUpdatedState(enabled)
    val currentAttachOlder = rememberUpdatedState(canAttachOlder)
    val currentOnRequest = rememberUpdatedState(onRequest)

    LaunchedEffect(list) {
        var answeredRows: List<GrokPaintItem>? = null
        // Emits on every layout or rows change. The === check means a new list instance triggers a
        // fresh request even if its contents are equal.
        snapshotFlow { list.layoutInfo to currentRows.value }.collect { (layout, snapshotRows) ->
            if (!currentEnabled.value || snapshotRows === answeredRows || snapshotRows.isEmpty()) return@collect
            val frame = GrokPaperWindowGeometry.frame(
                layout = layout,
                rowCount = snapshotRows.size,
                rowId = { snapshotRows[it].id },
                leadingItems = currentLeading.value,
            ) ?: return@collect
            val request = GrokPaperWindowGeometry.request(
                frame = frame,
                following = currentFollow.value && !currentDetached.value,
                detached = currentDetached.value,
                hasOlder = currentAttachOlder.value(),
                blockId = { index -> snapshotRows.getOrNull(index)?.firstBlockId() },
            ) ?: return@collect
            // Marked only after a request is produced, so a missing frame or a null request is
            // retried on the next layout change for the same rows.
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
    val currentRows = rememberUpdatedState(rows)
    val currentLeading = rememberUpdatedState(leadingItems)
    val currentShrink = rememberUpdatedState(onShrink)
    DisposableEffect(context, list) {
        val callbacks = object : ComponentCallbacks2 {
            override fun onTrimMemory(level: Int) {
                // Ignore mild levels and the plain "UI hidden" signal.
                if (level < ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW
                    || level == ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN
                ) return
                // Read at callback time, because the callback outlives recompositions.
                val snapshotRows = currentRows.value
                if (snapshotRows.isEmpty()) return
                val frame = GrokPaperWindowGeometry.frame(
                    layout = list.layoutInfo,
                    rowCount = snapshotRows.size,
                    rowId = { snapshotRows[it].id },
                    leadingItems = currentLeading.value,
                ) ?: return
                val range = GrokPaperWindowGeometry.memoryKeep(frame)
                // Null when the keep range starts at row 0, since there is nothing earlier to
                // drop.
                val before = if (range.first > 0) snapshotRows[range.first].firstBlockId() else null
                // getOrNull yields null when the keep range already reaches the last row.
                val after = snapshotRows.getOrNull(range.last + 1)?.firstBlockId()
                currentShrink.value(before, after)
            }

            override fun onConfigurationChanged(newConfig: Configuration) {}

            @Deprecated("Deprecated in Java")
            override fun onLowMemory() {
                // TRIM_MEMORY_COMPLETE passes the level filter, so low memory always attempts a
                // shrink.
                onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_COMPLETE)
            }
        }
        context.registerComponentCallbacks(callbacks)
        // Keyed on context and list, so a change of either re-registers the callbacks.
        onDispose { context.unregisterComponentCallbacks(callbacks) }
    }
}
