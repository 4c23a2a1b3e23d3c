/*
 * Keeps the computer paper's loaded window in step with the scrolling list, and trims it when the
 * system asks for memory. One coroutine watches the list layout together with the current row ids.
 * It turns each change into a frame and then a window request, both computed by
 * CCPaperWindowGeometry. A separate ComponentCallbacks2, registered on the context for as long as
 * the effect lives, shrinks the window on low-memory trim levels. Both paths read the latest
 * parameters through updated-state holders, so neither restarts when the caller recomposes with
 * new lambdas or flags.
 */
package com.belmevo.app.ui.computer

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
import com.belmevo.app.ui.cc.CCPaperWindowGeometry
import com.belmevo.app.ui.cc.CCPaperWindowRequest
import com.belmevo.app.ui.cc.memoryKeep

/**
 * Moves the computer paper's window as the list scrolls (attach or unload rows through
 * [onRequest]) and shrinks it to the rows around the viewport under memory pressure ([onShrink],
 * with absolute message indexes, the end exclusive or Int.MAX_VALUE). [sourceIndexAt] maps a row
 * to its message index, or null for rows without one.
 */
@Composable
internal fun ComputerPaperWindowEffect(
    list: LazyListState,
    rowIds: List<String>,
    sourceIndexAt: (Int) -> Int?,
    following: Boolean,
    detached: Boolean,
    enabled: Boolean,
    canAttachOlder: Boolean,
    onRequest: (CCPaperWindowRequest) -> Unit,
    onShrink: (Int, Int) -> Unit,
) {
    // rememberUpdatedState lets the LaunchedEffect, which is keyed only on the list, and the
    // memory callbacks read the newest rows, flags and callbacks without being cancelled and
    // restarted on every recomposition.
    val currentRows by rememberUpdatedState(rowIds)
    val currentIndex by rememberUpdatedState(sourceIndexAt)
    val currentFollowing by rememberUpdatedState(following)
    val currentDetached by rememberUpdatedState(detached)
    val currentEnabled by rememberUpdatedState(enabled)
    val currentCanAttach by rememberUpdatedState(canAttachOlder)
    val currentRequest by rememberUpdatedState(onRequest)
    val currentShrink by rememberUpdatedState(onShrink)
    LaunchedEffect(list) {
        // Holds the row list that a request was last sent for. Lists are compared by reference
        // (===), so later layout changes over the same list instance send nothing more, while a
        // new list instance with equal contents is answered again.
        var answeredRows: List<String>? = null
        snapshotFlow { list.layoutInfo to currentRows }.collect { (info, ids) ->
            if (!currentEnabled || ids === answeredRows || ids.isEmpty()) return@collect
            // When frame or request yields null, nothing is sent and answeredRows stays unchanged,
            // so the next layout change tries again.
            val frame = CCPaperWindowGeometry.frame(info, ids.size, { ids[it] }, 0) ?: return@collect
            // Following is passed only while not detached. For example, following = true with
            // detached = true passes follow = false and detached = true.
            val request = CCPaperWindowGeometry.request(
                frame, currentFollowing && !currentDetached, currentDetached, currentCanAttach,
            ) { currentIndex(it) } ?: return@collect
            answeredRows = ids
            currentRequest(request)
        }
    }
    val context = LocalContext.current
    DisposableEffect(context, list) {
        val callbacks = object : ComponentCallbacks2 {
            override fun onTrimMemory(level: Int) {
                // Only TRIM_MEMORY_RUNNING_LOW and higher levels cause a shrink.
                // TRIM_MEMORY_UI_HIDDEN is excluded, so merely leaving the screen keeps the
                // window.
                if (level < ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW ||
                    level == ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN
                ) return
                // Reads the rows current at callback time rather than the ones captured when the
                // callbacks were created.
                val ids = currentRows
                if (ids.isEmpty()) return
                val frame = CCPaperWindowGeometry.frame(list.layoutInfo, ids.size, { ids[it] }, 0) ?: return
                val keep = CCPaperWindowGeometry.memoryKeep(frame) { currentIndex(it) } ?: return
                currentShrink(keep.first, keep.second)
            }

            @Deprecated("Deprecated in Java")
            override fun onLowMemory() = onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_COMPLETE)

            override fun onConfigurationChanged(newConfig: Configuration) = Unit
        }
        // Registration is paired with unregistration in onDispose; a new context or list disposes
        // the old callbacks before new ones are registered.
        context.registerComponentCallbacks(callbacks)
        onDispose { context.unregisterComponentCallbacks(callbacks) }
    }
}
