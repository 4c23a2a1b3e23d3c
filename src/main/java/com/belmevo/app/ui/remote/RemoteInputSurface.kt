package com.belmevo.app.ui.remote

import androidx.compose.foundation.gestures.awaitEachGesture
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
    // These holders let the long-lived gesture loop read the latest values without restarting on
    // every recomposition.
    val currentViewport = rememberUpdatedState(viewport)
    val currentMedia = rememberUpdatedState(media)
    val currentLift = rememberUpdatedState(pictureLift)
    val currentViewportCallback = rememberUpdatedState(onViewport)
    val currentInteraction = rememberUpdatedState(onInteraction)
    val feedback = LocalHapticFeedback.current
    val controlling = media.phase == RemoteControllerPhase.Controlling

    // A change in any key cancels the running gesture loop and starts a new one, so a new input
    // epoch or presentation context drops an in-progress gesture.
    Box(
        modifier = modifier.pointerInput(
            controller,
            mode,
            controlling,
            media.inputEpoch,
            media.presentationContext,
        ) {
            // Outside the controlling phase, no gestures are consumed.
            if (!controlling) return@pointerInput
            // Captured once per loop start, so a resize takes effect only after one of the keys
            // restarts the loop.
            val remoteSize = RemotePixelSize(size.width, size.height)
            val doubleTap = RemoteDoubleTapPolicy(
                timeoutMillis = viewConfiguration.doubleTapTimeoutMillis,
                maximumDistancePixels = viewConfiguration.touchSlop * 2f,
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
 * Example: a stored offsetY of 100 with a lift of 20 shows as 80, and storing 80 gives back 100.
 */
internal fun RemoteViewport.displayedViewport(
    pictureLift: State<Double>,
): RemoteViewport = copy(offsetY = offsetY - pictureLift.value)

private fun RemoteViewport.storedViewport(
    pictureLift: State<Double>,
): RemoteViewport = copy(offsetY = offsetY + pictureLift.value)

/** Hands a displayed viewport to the viewport callback with the picture lift added back. */
internal fun storeViewport(
    onViewportChange: State<(RemoteViewport) -> Unit>,
    pictureLift: State<Double>,
    viewport: RemoteViewport,
) {
    // Callers must pass the displayed viewport, or the lift is added twice.
    onViewportChange.value(viewport.storedViewport(pictureLift))
}

/**
 * Null until the host pixel size is known.
 */
internal fun pointerPoint(
    media: State<RemoteMediaState>,
    remoteSize: RemotePixelSize,
    viewport: State<RemoteViewport>,
    pictureLift: State<Double>,
    position: Long,
): RemotePointerPoint? = media.value.remotePixels?.let { host ->
    viewport.value.displayedViewport(pictureLift).remotePoint(
        position = unpackPointerPosition(position),
        surface = remoteSize,
        host = host,
    )
}

/**
 * The high 32 bits hold x's float bits and the low 32 bits hold y's.
 */
private fun unpackPointerPosition(position: Long): RemotePointerPoint = RemotePointerPoint(
    x = Float.fromBits((position shr 32).toInt()),
    y = Float.fromBits((position and 0xFFFFFFFFL).toInt()),
)
