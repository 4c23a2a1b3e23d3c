/*
 * Turns pinch and drag gestures into zoom and pan values written to three caller-owned float
 * states. On each event the new scale is stored before the offsets are touched.
 */
package com.belmevo.app.ui.chat

import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

private class FullscreenTransformHandler(
    private val scale: MutableFloatState,
    private val offsetX: MutableFloatState,
    private val offsetY: MutableFloatState,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTransformGestures(panZoomLock = false) { _, pan, zoom, _ ->
            val newScale = (scale.value * zoom).coerceIn(1f, 5f)
            scale.value = newScale
            // Panning only applies while zoomed in; at 1x the image snaps back to center.
            if (newScale > 1f) {
                offsetX.value += pan.x
                offsetY.value += pan.y
            } else {
                offsetX.value = 0f
                offsetY.value = 0f
            }
        }
    }
}
