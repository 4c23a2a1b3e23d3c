/*
 * Holds the zoom and pan of a remote screen drawn letterboxed in a local viewport and converts
 * points and deltas between the two spaces. The frame is fitted by the contain factor, the smaller
 * of the width and height ratios, then scaled about the viewport center and shifted by the
 * offsets. Zoom, pan and reveal all finish in reconcile, which clamps scale to 1 through 4 and
 * bounds the offsets.
 */
package com.belmevo.app.ui.remote

data class RemoteViewport(
    val scale: Double = 1.0,
    val offsetX: Double = 0.0,
    val offsetY: Double = 0.0
) {
    /**
     * Offsets are limited to half the overflow of the scaled frame: a 1920x1080 remote in 1000x500
     * fits at about 0.463, and at scale 2 draws about 1778x1000, giving maxX near 389 and maxY
     * 250.
     */
    fun reconcile(viewport: RemotePixelSize, remote: RemotePixelSize): RemoteViewport {
        val nextScale = scale.takeIf(Double::isFinite)?.coerceIn(1.0, 4.0) ?: 1.0
        // Without valid sizes no bounds exist, so offsets reset to zero.
        if (!viewport.valid || !remote.valid) return RemoteViewport(nextScale, 0.0, 0.0)
        val contained = minOf(viewport.width / remote.width, viewport.height / remote.height)
        val maxX = maxOf(0.0, (remote.width * contained * nextScale - viewport.width) / 2)
        val maxY = maxOf(0.0, (remote.height * contained * nextScale - viewport.height) / 2)
        return RemoteViewport(nextScale, finite(offsetX).coerceIn(-maxX, maxX), finite(offsetY).coerceIn(-maxY, maxY))
    }

    fun zoom(requested: Double, anchor: RemotePointerPoint, viewport: RemotePixelSize, remote: RemotePixelSize): RemoteViewport {
        if (!viewport.valid || !remote.valid || !anchor.valid) return RemoteViewport()
        val current = reconcile(viewport, remote)
        val next = requested.takeIf(Double::isFinite)?.coerceIn(1.0, 4.0) ?: 1.0
        val cx = anchor.x - viewport.width / 2; val cy = anchor.y - viewport.height / 2
        // Keeps the content under the anchor still by scaling its distance from the old offset by
        // next over current scale; current scale is at least 1 after reconcile, so the division is
        // defined.
        return RemoteViewport(next, cx - (cx - current.offsetX) * next / current.scale, cy - (cy - current.offsetY) * next / current.scale)
            .reconcile(viewport, remote)
    }

    fun pan(dx: Double, dy: Double, viewport: RemotePixelSize, remote: RemotePixelSize): RemoteViewport {
        if (!dx.isFinite() || !dy.isFinite()) return this
        return copy(offsetX = offsetX + dx, offsetY = offsetY + dy).reconcile(viewport, remote)
    }

    fun reveal(point: RemotePointerPoint, viewport: RemotePixelSize, remote: RemotePixelSize): RemoteViewport {
        // Pans by how far the point lies beyond an edge so it comes into view, within the bounds
        // reconcile applies.
        val dx = if (point.x < 0) point.x else maxOf(0.0, point.x - viewport.width)
        val dy = if (point.y < 0) point.y else maxOf(0.0, point.y - viewport.height)
        return pan(-dx, -dy, viewport, remote)
    }

    fun remotePoint(point: RemotePointerPoint, viewport: RemotePixelSize, remote: RemotePixelSize): RemotePointerPoint {
        if (!viewport.valid || scale <= 0 || !scale.isFinite()) return RemotePointerPoint(0.0, 0.0, 0.0, 0.0)
        // Undoes offset and scale about the viewport center before RemoteGeometry maps the
        // unzoomed position.
        return RemoteGeometry.remotePoint(
            viewport.width / 2 + (point.x - viewport.width / 2 - offsetX) / scale,
            viewport.height / 2 + (point.y - viewport.height / 2 - offsetY) / scale,
            remote,
            viewport
        )
    }

    fun remoteDelta(dx: Double, dy: Double, viewport: RemotePixelSize, remote: RemotePixelSize): Pair<Double, Double> {
        if (!viewport.valid || !remote.valid || !scale.isFinite() || scale <= 0 || !dx.isFinite() || !dy.isFinite()) return 0.0 to 0.0
        // E.g. contain 0.463 at scale 2 turns a 100 pixel drag into about 108 remote pixels.
        val contained = minOf(viewport.width / remote.width, viewport.height / remote.height) * scale
        return (dx / contained) to (dy / contained)
    }

    fun viewportPoint(point: RemotePointerPoint, viewport: RemotePixelSize, remote: RemotePixelSize): RemotePointerPoint {
        if (!viewport.valid || !remote.valid) return RemotePointerPoint(0.0, 0.0)
        val contained = minOf(viewport.width / remote.width, viewport.height / remote.height)
        // Remote coordinates are clamped to the frame, scaled by contain and shifted by the
        // letterbox margin before zoom and pan apply.
        val x = (viewport.width - remote.width * contained) / 2 + finite(point.x).coerceIn(0.0, remote.width) * contained
        val y = (viewport.height - remote.height * contained) / 2 + finite(point.y).coerceIn(0.0, remote.height) * contained
        return RemotePointerPoint(
            viewport.width / 2 + scale * (x - viewport.width / 2) + offsetX,
            viewport.height / 2 + scale * (y - viewport.height / 2) + offsetY
        )
    }

    companion object {
        /**
         * Returns the height covered from the bottom of the pane: the keyboard
         * height plus the chrome above it, or zero when no keyboard is shown.
         */
        fun coveredFromBottom(keyboard: Double, chromeHeight: Double): Double {
            // A zero keyboard height means the keyboard is closed, so nothing
            // is reserved for the chrome either.
            return if (keyboard <= 0) 0.0 else keyboard + maxOf(0.0, chromeHeight)
        }

        /**
         * Returns the upward translation applied to the remote stage when a
         * keyboard reduces the pane. The lift is clamped to the amount by which
         * the zoomed, panned frame extends below the new visible pane bottom.
         */
        fun keyboardLift(
            viewport: RemotePixelSize,
            remote: RemotePixelSize,
            zoom: Double,
            panY: Double,
            covered: Double
        ): Double {
            if (covered <= 0 || !viewport.valid || !remote.valid) return 0.0
            val contained = minOf(viewport.width / remote.width, viewport.height / remote.height)
            val safeZoom = zoom.takeIf(Double::isFinite)?.takeIf { it > 0 } ?: 1.0
            val drawnHeight = remote.height * contained * safeZoom
            val frameBottom = viewport.height / 2 + finite(panY) + drawnHeight / 2
            val visibleBottom = viewport.height - covered
            // E.g. a 500 tall viewport filled at zoom 1 with 300 covered gives bottom 500 against
            // 200 visible, a lift of 300.
            return maxOf(0.0, frameBottom - visibleBottom)
        }

        /**
         * Replaces NaN and infinities with zero so clamps and sums stay finite.
         */
        private fun finite(value: Double) = if (value.isFinite()) value else 0.0
    }
}
