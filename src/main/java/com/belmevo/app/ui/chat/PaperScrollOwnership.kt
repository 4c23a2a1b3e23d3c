/*
 * Watches a LazyListState's drag interactions and scroll state to report when a user gesture
 * starts and when it comes to rest, and holds the list visually still when its window position
 * moves. PaperScrollOwnership runs two coroutines keyed on the list. One sets flags on drag start
 * and stop, and the other fires the settle callback once a gesture is tracked and scrolling has
 * ended. preservePaperViewport passes each window Y position to a PaperViewportGeometry and
 * scrolls the list by the offset it returns.
 */
package com.belmevo.app.ui.chat

import androidx.compose.foundation.interaction.DragInteraction
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import kotlin.math.abs

/**
 * Tracks user drag gestures on the list. A drag start reports [onDrag]; once the list
 * is no longer scrolling after a user gesture, [onSettled] is told whether the list
 * reached the bottom. The returned state is true while a user gesture or drag is active.
 */
@Composable
internal fun PaperScrollOwnership(
    list: LazyListState,
    onDrag: () -> Unit,
    onSettled: (bottom: Boolean) -> Unit,
): State<Boolean> {
    // The long-running effects read these holders, so they call the latest callbacks without
    // restarting when the lambdas change.
    val onDragState = rememberUpdatedState(onDrag)
    val onSettledState = rememberUpdatedState(onSettled)
    // Keyed on list, so a new list starts with cleared flags; userGestureActive lasts until the
    // settle check clears it, while dragActive spans only Start to Stop or Cancel.
    val userGestureActive = remember(list) { mutableStateOf(false) }
    val dragActive = remember(list) { mutableStateOf(false) }
    LaunchedEffect(list) {
        list.interactionSource.interactions.collect { interaction ->
            when (interaction) {
                is DragInteraction.Start -> {
                    userGestureActive.value = true
                    dragActive.value = true
                    onDragState.value()
                }
                is DragInteraction.Stop, is DragInteraction.Cancel ->
                    dragActive.value = false
            }
        }
    }
    LaunchedEffect(list) {
        // Re-emits whenever any of the three values changes; a drag that is still held counts as
        // scrolling even if isScrollInProgress is false.
        snapshotFlow {
            Triple(
                list.isScrollInProgress || dragActive.value,
                list.canScrollForward,
                userGestureActive.value,
            )
        }.collect { (scrolling, canScrollForward, trackedByView) ->
            if (trackedByView && !scrolling) {
                // Clearing first makes the next emission fail the check, so onSettled fires once
                // per gesture; for example, a fling that stops at the end gives canScrollForward
                // false, so onSettled(true).
                userGestureActive.value = false
                onSettledState.value(!canScrollForward)
            }
        }
    }
    // Reading both flags here makes the caller recompose when either one changes.
    return rememberUpdatedState(userGestureActive.value || dragActive.value)
}

internal fun Modifier.preservePaperViewport(
    list: LazyListState,
    following: Boolean,
): Modifier = composed {
    val followingState = rememberUpdatedState(following)
    val geometry = remember(list) { PaperViewportGeometry() }
    onGloballyPositioned { coordinates ->
        val delta = geometry.correction(
            next = coordinates.positionInWindow().y,
            nextWidth = coordinates.size.width,
            preserving = !followingState.value,
        )
        // Offsets of half a pixel or less are ignored; for example, a 0.3 px rounding shift causes
        // no scroll.
        if (abs(delta) > 0.5f) list.dispatchRawDelta(delta)
    }
}
