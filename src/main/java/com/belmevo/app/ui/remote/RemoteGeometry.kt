/*
 * Converts between viewport, presented and remote frame coordinates. remotePoint undoes fit or
 * fill scaling and a rotation in 90-degree steps to turn a touch into remote pixels. contentRect
 * finds where a source of another aspect sits inside the encoded frame. encodedDelta scales
 * relative moves, and clickTarget turns a normalized cursor position into remote pixels.
 */
package com.belmevo.app.ui.remote

import kotlin.math.max
import kotlin.math.min

internal object RemoteGeometry {
    fun remotePoint(
        x: Double,
        y: Double,
        remote: RemotePixelSize,
        viewport: RemotePixelSize,
        fill: Boolean = false,
        rotation: Int = 0,
    ): RemotePointerPoint =
        if (!remote.valid ||
            !viewport.valid ||
            !x.isFinite() ||
            !y.isFinite()
        ) {
            // Invalid sizes or non-finite input all map to the remote origin.
            RemotePointerPoint(x = 0.0, y = 0.0, normalizedX = 0.0, normalizedY = 0.0)
        } else {
            val presented =
                if (rotation == 90 || rotation == 270) {
                    // At 90 and 270 the frame is shown on its side, so scaling uses the swapped
                    // width and height.
                    RemotePixelSize(remote.height, remote.width)
                } else {
                    remote
                }
            val scaleX = viewport.width / presented.width
            val scaleY = viewport.height / presented.height
            // Fit takes the smaller ratio and leaves bars; fill takes the larger and crops.
            // Example: a 1920x1080 remote in a 960x960 viewport fits at scale 0.5 with offsetY =
            // (960 - 540) / 2 = 210, so a touch at (480, 480) lands on presented (960, 540).
            val scale = if (fill) max(scaleX, scaleY) else min(scaleX, scaleY)
            val offsetX = (viewport.width - presented.width * scale) / 2.0
            val offsetY = (viewport.height - presented.height * scale) / 2.0
            // Touches in the bars, or beyond the frame, are clamped to its edge.
            val presentedX = ((x - offsetX) / scale).coerceIn(0.0, presented.width)
            val presentedY = ((y - offsetY) / scale).coerceIn(0.0, presented.height)
            val rawX =
                when (rotation) {
                    // At 90, the presented y becomes remote x, and remote y counts down from the
                    // remote height by presented x.
                    90 -> presentedY
                    180 -> remote.width - presentedX
                    270 -> remote.width - presentedY
                    else -> presentedX
                }
            val rawY =
                when (rotation) {
                    90 -> remote.height - presentedX
                    180 -> remote.height - presentedY
                    270 -> presentedX
                    else -> presentedY
                }
            RemotePointerPoint(
                x = rawX,
                y = rawY,
                normalizedX = rawX / remote.width,
                normalizedY = rawY / remote.height,
            )
        }

    fun contentRect(
        source: RemotePixelSize?,
        encoded: RemotePixelSize,
    ): RemoteContentRect =
        if (!encoded.valid) {
            RemoteContentRect(0.0, 0.0, 0.0, 0.0)
        } else if (source == null || !source.valid) {
            RemoteContentRect(0.0, 0.0, encoded.width, encoded.height)
        } else {
            // Example: a 1600x1200 source in a 1920x1080 frame scales by min(1.2, 0.9) = 0.9 to
            // 1440x1080, centred at left 240, top 0.
            val scale = min(encoded.width / source.width, encoded.height / source.height)
            val width = source.width * scale
            val height = source.height * scale
            RemoteContentRect(
                left = (encoded.width - width) / 2.0,
                top = (encoded.height - height) / 2.0,
                width = width,
                height = height,
            )
        }

    fun encodedDelta(
        dx: Double,
        dy: Double,
        presented: RemotePixelSize,
        encoded: RemotePixelSize,
    ): Pair<Double, Double> =
        if (presented.valid && encoded.valid) {
            (dx * encoded.width / presented.width) to (dy * encoded.height / presented.height)
        } else {
            // Without valid sizes, the delta passes through unscaled.
            dx to dy
        }

    fun clickTarget(
        cursor: RemoteCursorState?,
        remote: RemotePixelSize,
    ): RemotePointerPoint? =
        cursor?.takeIf { it.isVisible && remote.valid }?.let {
            // Null when there is no cursor, it is hidden, or the remote size is invalid.
            RemotePointerPoint(
                x = it.normalizedX * remote.width,
                y = it.normalizedY * remote.height,
                normalizedX = it.normalizedX,
                normalizedY = it.normalizedY,
            )
        }
}
