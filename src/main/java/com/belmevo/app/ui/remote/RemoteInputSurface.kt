/*
 * A Compose box turns local pointer gestures into remote-session input through the controller, and
 * also pans and zooms the local picture. The composable holds the latest viewport, media, lift and
 * callbacks in State objects, so the long-lived pointer block reads current values without
 * restarting. remoteInteraction runs once per gesture. It maps finger positions to host pixels
 * with pointerPoint and reports viewport changes through storeViewport. Stored viewports include
 * the picture lift, and displayed viewports have it subtracted, so displayedViewport and
 * storedViewport must stay exact inverses.
 */
package com.belmevo.app.ui.remote

import android.os.SystemClock
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateCentroid
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import kotlinx.coroutines.withTimeoutOrNull
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalHapticFeedback

/** Interprets one local finger as host-pixel input while storing viewport state without its picture lift. */
@Composable
internal fun RemoteInputSurface(
    controller: RemoteSessionController,
    media: RemoteMediaState,
    mode: RemoteInteractionMode,
    viewport: RemoteViewport,
    pictureLift: Double,
    onViewport: (RemoteViewport) -> Unit,
    onInteraction: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Reading these through State lets a running gesture see new values; making them pointerInput
    // keys instead would cancel the gesture on every change.
    val currentViewport = rememberUpdatedState(viewport)
    val currentMedia = rememberUpdatedState(media)
    val currentLift = rememberUpdatedState(pictureLift)
    val currentViewportCallback = rememberUpdatedState(onViewport)
    val currentInteraction = rememberUpdatedState(onInteraction)
    val feedback = LocalHapticFeedback.current
    // This is a pointerInput key, so entering or leaving the controlling phase restarts the block.
    val controlling = media.phase == RemoteControllerPhase.Controlling

    Box(
        modifier = modifier.pointerInput(
            controller,
            mode,
            controlling,
            media.inputEpoch,
            media.presentationContext,
        ) {
            // Outside control the block returns at once, and no gesture handling is installed
            // until a key changes.
            if (!controlling) return@pointerInput
            // Captured once when the block starts; it is the local surface size that remotePoint
            // maps from.
            val remoteSize = RemotePixelSize(size.width.toDouble(), size.height.toDouble())
            // Built once per block run, outside awaitEachGesture, so every gesture of that run
            // shares this instance. Its distance is twice the touch slop, for example 8 px slop
            // giving 16 px.
            val doubleTap = RemoteDoubleTapPolicy(
                timeoutMillis = viewConfiguration.doubleTapTimeoutMillis,
                maximumDistance = viewConfiguration.touchSlop * 2f,
            )
            awaitEachGesture {
                remoteInteraction(
                    mode = mode,
                    controller = controller,
                    remoteSize = remoteSize,
                    feedback = feedback,
                    doubleTap = doubleTap,
                    onInteraction = currentInteraction,
                    media = currentMedia,
                    viewport = currentViewport,
                    pictureLift = currentLift,
                    onViewportChange = currentViewportCallback,
                )
            }
        },
    )
}

/**
 * Example: a stored offsetY of 120 with a lift of 20 displays as 100.
 */
internal fun RemoteViewport.displayedViewport(
    pictureLift: State<Double>,
): RemoteViewport = copy(offsetY = offsetY - pictureLift.value)

/**
 * This is the inverse of displayedViewport: a displayed 100 with a lift of 20 is stored as 120.
 */
private fun RemoteViewport.storedViewport(
    pictureLift: State<Double>,
): RemoteViewport = copy(offsetY = offsetY + pictureLift.value)

/** Hands a displayed viewport to the viewport callback with the picture lift added back. */
internal fun storeViewport(
    onViewportChange: State<(RemoteViewport) -> Unit>,
    pictureLift: State<Double>,
    viewport: RemoteViewport,
) {
    onViewportChange.value(viewport.storedViewport(pictureLift))
}

/**
 * Returns null while the host pixel size is unknown, so callers send nothing until media reports
 * remotePixels.
 */
internal fun pointerPoint(
    media: State<RemoteMediaState>,
    remoteSize: RemotePixelSize,
    viewport: State<RemoteViewport>,
    pictureLift: State<Double>,
    position: Long,
): RemotePointerPoint? = media.value.remotePixels?.let { host ->
    viewport.value.displayedViewport(pictureLift).remotePoint(
        point = unpackPointerPosition(position),
        viewport = remoteSize,
        remote = host,
    )
}

/**
 * Compose packs an Offset as the x float bits in the high 32 bits and the y float bits in the low
 * 32 bits.
 */
private fun unpackPointerPosition(position: Long): RemotePointerPoint = RemotePointerPoint(
    x = Float.fromBits((position shr 32).toInt()).toDouble(),
    y = Float.fromBits((position and 0xFFFFFFFFL).toInt()).toDouble(),
)

/**
 * One gesture, from the first finger down until every finger is up. A second finger zooms and pans
 * the local picture in either mode. Otherwise, in trackpad mode a still tap clicks (two quick taps
 * double-click), a held finger (500 ms) drags with the button down, and a moving finger moves the
 * pointer by its motion; in direct-touch mode the finger's picture position is sent as a touch.
 */
private suspend fun AwaitPointerEventScope.remoteInteraction(
    mode: RemoteInteractionMode,
    controller: RemoteSessionController,
    remoteSize: RemotePixelSize,
    feedback: HapticFeedback,
    doubleTap: RemoteDoubleTapPolicy,
    onInteraction: State<() -> Unit>,
    media: State<RemoteMediaState>,
    viewport: State<RemoteViewport>,
    pictureLift: State<Double>,
    onViewportChange: State<(RemoteViewport) -> Unit>,
) {
    // With requireUnconsumed false, a gesture starts even if another handler already consumed the
    // down.
    val down = awaitFirstDown(requireUnconsumed = false)
    down.consume()
    onInteraction.value()
    // This is the start of the 500 ms hold timer used for trackpad drags.
    val startedAt = down.uptimeMillis
    // Tracks the previous position, for motion deltas and for the final touch's Cancelled or Ended
    // point.
    var last = down.position
    var moved = false
    var dragging = false
    var pinching = false
    var touching = false
    // touching is set only if the down point mapped, so Moved, Cancelled and Ended never follow a
    // missing Began.
    if (mode == RemoteInteractionMode.DirectTouch) {
        pointerPoint(media, remoteSize, viewport, pictureLift, down.position.packedValue)?.let {
            controller.directTouch(it, RemoteTouchPhase.Began)
            touching = true
        }
    }
    while (true) {
        // This is the time left until 500 ms after the down, at least 1 ms. For example, 120 ms
        // elapsed waits 380 ms, and 600 ms elapsed waits 1 ms.
        val held = if (mode == RemoteInteractionMode.Trackpad && !moved && !dragging && !pinching) {
            (500L - (SystemClock.uptimeMillis() - startedAt)).coerceAtLeast(1L)
        } else {
            null
        }
        val event = if (held != null) withTimeoutOrNull(held) { awaitPointerEvent() } else awaitPointerEvent()
        // A timeout without any event means the finger stayed still past the hold time.
        if (event == null) {
            // Held still: the button goes down and later motion drags.
            dragging = true
            feedback.performHapticFeedback(HapticFeedbackType.LongPress)
            controller.drag(true)
            // Once dragging is true, held becomes null, so later waits have no timeout and motion
            // goes to trackpadMotion.
            controller.beginMotion(SystemClock.uptimeMillis())
            continue
        }
        val pressed = event.changes.filter { it.pressed }
        // Two or more pressed pointers mean a pinch, which changes only the local viewport.
        if (pressed.size >= 2) {
            // The touch is cancelled at the last single-finger point, so the host never sees the
            // second finger.
            if (touching) {
                pointerPoint(media, remoteSize, viewport, pictureLift, last.packedValue)?.let {
                    controller.directTouch(it, RemoteTouchPhase.Cancelled)
                }
                touching = false
            }
            // This stays true for the rest of the gesture. Later single-finger movement is
            // ignored, and no tap is sent at the end.
            pinching = true
            val remote = media.value.remotePixels
            val zoom = event.calculateZoom()
            val pan = event.calculatePan()
            val centroid = event.calculateCentroid()
            if (remote != null && centroid != Offset.Unspecified) {
                val displayed = viewport.value.displayedViewport(pictureLift)
                // The zoom is applied about the centroid first and the pan after it, both in
                // displayed coordinates, before the lift is added back for storage.
                val next = displayed
                    .zoom(displayed.scale * zoom, RemotePointerPoint(centroid.x.toDouble(), centroid.y.toDouble()), remoteSize, remote)
                    .pan(pan.x.toDouble(), pan.y.toDouble(), remoteSize, remote)
                storeViewport(onViewportChange, pictureLift, next)
            }
            event.changes.forEach { it.consume() }
            continue
        }
        // The first finger's change is preferred, then any change. An event with no changes ends
        // the gesture.
        val change = event.changes.firstOrNull { it.id == down.id } ?: event.changes.firstOrNull() ?: break
        if (!change.pressed) {
            change.consume()
            break
        }
        // last is updated before the pinching check, so deltas stay correct even while motion is
        // ignored.
        val delta = change.position - last
        last = change.position
        change.consume()
        if (pinching) continue
        // Movement counts once the finger is more than the touch slop from the down point, for
        // example 9 px with an 8 px slop. After a hold, dragging has already called beginMotion,
        // so it is not called twice.
        if (!moved && (change.position - down.position).getDistance() > viewConfiguration.touchSlop) {
            moved = true
            if (mode == RemoteInteractionMode.Trackpad && !dragging) controller.beginMotion(change.uptimeMillis)
        }
        when (mode) {
            RemoteInteractionMode.Trackpad -> if (moved || dragging) {
                controller.trackpadMotion(delta.x.toDouble(), delta.y.toDouble(), change.uptimeMillis)
            }
            // Direct-touch moves are sent only after the slop is passed, so small jitter after
            // Began sends nothing.
            RemoteInteractionMode.DirectTouch -> if (touching && moved) {
                pointerPoint(media, remoteSize, viewport, pictureLift, change.position.packedValue)?.let {
                    controller.directTouch(it, RemoteTouchPhase.Moved)
                }
            }
        }
    }
    // Trackpad endings are checked in order: a held drag ends the motion and then releases the
    // button, a plain move ends the motion, and a still gesture with no pinch taps. A pinch with
    // no move or hold sends nothing.
    when (mode) {
        RemoteInteractionMode.Trackpad -> when {
            dragging -> {
                controller.endMotion()
                controller.drag(false)
            }
            moved -> controller.endMotion()
            !pinching -> controller.tap(
                clickCount = doubleTap.clickCount(SystemClock.uptimeMillis(), down.position.x, down.position.y, requireNearby = false),
            )
        }
        // Ended is sent at the last tracked point, and only if the touch was not already cancelled
        // by a pinch.
        RemoteInteractionMode.DirectTouch -> if (touching) {
            pointerPoint(media, remoteSize, viewport, pictureLift, last.packedValue)?.let {
                controller.directTouch(it, RemoteTouchPhase.Ended)
            }
        }
    }
}
