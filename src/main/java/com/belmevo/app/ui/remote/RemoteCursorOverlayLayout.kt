/*
 * Decides how large the cursor glyph is and where its top-left corner goes. size scales a per-kind
 * base box by the display-to-canvas ratio times zoom. origin subtracts a per-kind anchor fraction
 * of that size from the tip, so the hotspot lands on the tip; drawCursor calls size first and
 * passes its result to origin.
 */
package com.belmevo.app.ui.remote

import kotlin.math.min

object RemoteCursorOverlayLayout {
    fun size(
        kind: String,
        screen: RemotePixelSize,
        displayPoints: RemotePixelSize,
        zoom: Double
    ): RemotePixelSize {
        // The smaller axis ratio keeps the base aspect: canvas 1000x600, display 2000x1000 and
        // zoom 2 give min(0.5, 0.6)*2 = 1.0. Any invalid input falls back to factor 1, i.e. base
        // size in canvas pixels.
        val factor = if (screen.valid && displayPoints.valid && zoom.isFinite() && zoom > 0) {
            min(screen.width / displayPoints.width, screen.height / displayPoints.height) * zoom
        } else {
            1.0
        }
        val base = when (kind) {
            "ibeam" -> RemotePixelSize(width = 8.0, height = 22.0)
            "crosshair", "notAllowed" -> RemotePixelSize(width = 16.0, height = 16.0)
            "openHand", "closedHand", "pointingHand" -> RemotePixelSize(width = 18.0, height = 18.0)
            "resizeHorizontal", "resizeVertical", "resizeDiagonal" ->
                RemotePixelSize(width = 16.0, height = 16.0)
            else -> RemotePixelSize(width = 11.0, height = 16.0)
        }
        return RemotePixelSize(width = base.width * factor, height = base.height * factor)
    }

    fun origin(kind: String, tip: RemotePointerPoint, size: RemotePixelSize): RemotePointerPoint {
        // The anchor is the fraction of width and height where the hotspot lies; 0.5,0.5 centres
        // the glyph on the tip and 0,0 puts the tip at the top-left corner.
        val anchor = when (kind) {
            "ibeam", "crosshair", "notAllowed", "resizeHorizontal", "resizeVertical", "resizeDiagonal" ->
                0.5 to 0.5
            "openHand", "closedHand" -> 0.5 to 0.42
            "pointingHand" -> 0.32 to 0.08
            else -> 0.0 to 0.0
        }
        return RemotePointerPoint(
            x = tip.x - size.width * anchor.first,
            y = tip.y - size.height * anchor.second
        )
    }
}
