/*
 * Turns the chat list's visible layout into paper-window requests, and trims memory around the
 * visible rows when the system asks. Both paths build a frame with CCPaperWindowGeometry.frame
 * from the layout info, the row keys and the leading item count. They then pass that frame, the
 * keys and the sources to QuanemexPaperWindowGeometry. Inputs are read through updated state
 * holders, so the long-lived effect and the callbacks always see current values.
 */
package com.belmevo.app.ui.chat

import android.content.ComponentCallbacks2
import android.content.res.Configuration
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.platform.LocalContext
import com.belmevo.app.data.local.ChatPaperKeyRow
import com.belmevo.app.data.model.ChatMessage
import com.belmevo.app.ui.cc.CCPaperWindowGeometry

/**
 * Builds the key from timestamp and messageId, so a live message and a stored row key the same
 * way.
 */
internal val ChatMessage.paperKey: ChatPaperKey
    get() = ChatPaperKey(timestamp, messageId)

internal val ChatPaperKeyRow.paperKey: ChatPaperKey
    get() = ChatPaperKey(timestamp, messageId)

@Composable
internal fun QuanemexPaperWindowEffect(
    list: LazyListState,
    rows: List<RenderItem>,
    sources: Map<String, String>,
    leadingItems: Int,
    window: ChatPaperWindow,
    following: Boolean,
    enabled: Boolean,
    onRequest: (PaperWindowRequest) -> Unit,
    onMemoryTrim: (String, String?) -> Unit,
) {
    // The effects below are keyed only on list (and context), so without these holders they would
    // keep first-composition values.
    val rowsState = rememberUpdatedState(rows)
    val sourcesState = rememberUpdatedState(sources)
    val leadingItemsState = rememberUpdatedState(leadingItems)
    val windowState = rememberUpdatedState(window)
    val followingState = rememberUpdatedState(following)
    val enabledState = rememberUpdatedState(enabled)
    val requestState = rememberUpdatedState(onRequest)
    val trimState = rememberUpdatedState(onMemoryTrim)

    // Restarts only when list changes, which also resets lastGeometry.
    LaunchedEffect(list) {
        // Rows and window that already produced a request; skipped until either changes.
        var lastGeometry: Pair<List<RenderItem>, ChatPaperWindow>? = null
        // Emits again on any scroll or layout change, and on new rows or a new window.
        snapshotFlow {
            Triple(list.layoutInfo, rowsState.value, windowState.value)
        }.collect { (layoutInfo, itemSource, currentWindow) ->
            if (!enabledState.value || itemSource.isEmpty()) return@collect
            // The check is by identity: a new list instance with equal contents still counts as a
            // change, while scrolls over unchanged rows and window are skipped.
            if (lastGeometry?.first === itemSource && lastGeometry?.second === currentWindow) return@collect
            val frame = CCPaperWindowGeometry.frame(
                layoutInfo,
                itemSource.size,
                { index -> itemSource[index].key },
                leadingItemsState.value,
            ) ?: return@collect
            val request = QuanemexPaperWindowGeometry.request(
                frame = frame,
                following = followingState.value && !currentWindow.detached,
                detached = currentWindow.detached,
                canAttachOlder = currentWindow.hasOlderLocal,
                keys = itemSource.map(RenderItem::key),
                sources = sourcesState.value,
            ) ?: return@collect
            // Recorded only after a non-null request, so scrolling keeps re-evaluating until a
            // request is produced.
            lastGeometry = itemSource to currentWindow
            requestState.value(request)
        }
    }

    val context = LocalContext.current
    // Unregistered on dispose and re-registered if context or list changes, so callbacks never
    // outlive the composition.
    DisposableEffect(context, list) {
        val callbacks = object : ComponentCallbacks2 {
            override fun onTrimMemory(level: Int) {
                // Trim on running-low and above, but not when the UI was merely hidden.
                if (level < ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW ||
                    level == ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN
                ) return
                val itemSource = rowsState.value
                if (itemSource.isEmpty()) return
                val frame = CCPaperWindowGeometry.frame(
                    list.layoutInfo,
                    itemSource.size,
                    { index -> itemSource[index].key },
                    leadingItemsState.value,
                ) ?: return
                val keep = QuanemexPaperWindowGeometry.memoryKeep(
                    frame = frame,
                    keys = itemSource.map(RenderItem::key),
                    sources = sourcesState.value,
                )
                if (keep != null) trimState.value(keep.first, keep.second)
            }

            @Deprecated("Deprecated in Java")
            override fun onLowMemory() {
                // Routed as TRIM_MEMORY_COMPLETE, which passes the level check above.
                onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_COMPLETE)
            }

            // Configuration changes need no handling here.
            override fun onConfigurationChanged(newConfig: Configuration) = Unit
        }
        context.registerComponentCallbacks(callbacks)
        onDispose { context.unregisterComponentCallbacks(callbacks) }
    }
}
