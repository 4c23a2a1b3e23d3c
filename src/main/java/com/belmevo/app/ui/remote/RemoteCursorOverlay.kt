/*
 * Draws the remote machine's pointer as a vector glyph over the remote view on a Compose Canvas.
 * drawCursor draws nothing unless the cursor is visible and the remote pixel size is valid.
 * Otherwise it maps the cursor's normalized position into remote pixels and then, through the
 * viewport, into canvas coordinates, and asks RemoteCursorOverlayLayout for the glyph size and
 * top-left origin. cursorGlyph builds a Path in a local box of that width and height, using
 * cursorGlyphPolygon for outlines and cursorGlyphHead for arrowheads. The path is painted three
 * times: an offset translucent shadow stroke, a white fill, then a black outline.
 */
package com.belmevo.app.ui.remote

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min

@Composable
fun RemoteCursorOverlay(
    media: RemoteMediaState,
    viewport: RemoteViewport,
    modifier: Modifier = Modifier
) {
    Canvas(modifier = modifier) { drawCursor(media, viewport, this) }
}

private fun drawCursor(
    media: RemoteMediaState,
    viewport: RemoteViewport,
    drawScope: DrawScope
) {
    // A missing or hidden cursor leaves the canvas empty.
    val cursor = media.cursor?.takeIf(RemoteCursorState::isVisible) ?: return
    // The tip position is derived from the remote frame size, so nothing is drawn when that size
    // is absent or not valid.
    val pixels = media.remotePixels?.takeIf(RemotePixelSize::valid) ?: return
    val screen = RemotePixelSize(drawScope.size.width.toDouble(), drawScope.size.height.toDouble())
    // The cursor's logical display size serves as the display-points size, so layout scales glyph
    // dimensions from display points to canvas pixels.
    val logical = RemotePixelSize(cursor.logicalWidth, cursor.logicalHeight)
    val size = RemoteCursorOverlayLayout.size(cursor.kind, screen, logical, viewport.scale)
    // The tip is first placed in remote pixels, e.g. a 1920x1080 frame with normalized (0.5, 0.25)
    // gives (960, 270), and the viewport then maps it into canvas coordinates.
    val tip = viewport.viewportPoint(
        RemotePointerPoint(
            pixels.width * cursor.normalizedX,
            pixels.height * cursor.normalizedY
        ),
        screen,
        pixels
    )
    val origin = RemoteCursorOverlayLayout.origin(cursor.kind, tip, size)
    val width = size.width.toFloat()
    val height = size.height.toFloat()
    val density = drawScope.density
    // Stroke width grows with glyph height but never drops below 0.45 dp; at density 2 and height
    // 32 px it is max(0.9, 1.5) = 1.5 px.
    val strokeWidth = max(0.45f * density, height / 16f * 0.75f)
    val glyph = cursorGlyph(cursor.kind, width, height, density)
    // Translations on drawContext.transform accumulate, so each translate is undone by its
    // negation; the final one restores the transform for anything drawn afterwards.
    drawScope.drawContext.transform.apply {
        translate(origin.x.toFloat(), origin.y.toFloat())
        // The shadow is shifted down-right by 0.8 stroke widths and drawn first at double width,
        // so the white fill and outline cover all of it except the offset edge.
        translate(strokeWidth * 0.8f, strokeWidth * 0.8f)
        drawScope.drawPath(
            glyph,
            Color.Black.copy(alpha = 0.55f),
            style = Stroke(width = strokeWidth * 2f)
        )
        // The shadow offset is removed before the fill so the glyph itself sits exactly at the
        // origin.
        translate(-strokeWidth * 0.8f, -strokeWidth * 0.8f)
        drawScope.drawPath(glyph, Color.White)
        // The outline is drawn last so it stays on top of the white fill.
        drawScope.drawPath(glyph, Color.Black, style = Stroke(width = strokeWidth))
        translate(-origin.x.toFloat(), -origin.y.toFloat())
    }
}

/**
 * Builds the glyph for a cursor kind inside the box (0,0)-(width,height), matching kinds as exact
 * strings; any unknown kind falls back to an arrow polygon whose tip is at (0,0), which agrees
 * with the 0,0 anchor that origin uses for unknown kinds.
 */
private fun cursorGlyph(kind: String, width: Float, height: Float, density: Float): Path {
    val path = Path()
    when (kind) {
        "ibeam" -> {
            // Density floors keep the stem at least 1 dp, the caps at least 2 dp wide and each
            // serif at least 1 dp tall at tiny sizes.
            val stroke = max(density, width * 0.18f)
            val cap = max(density * 2f, width * 0.92f)
            val serif = max(density, height * 0.08f)
            val centerX = width / 2f
            path.addRect(Rect(centerX - stroke / 2f, serif, centerX + stroke / 2f, height - serif))
            path.addRect(Rect(centerX - cap / 2f, 0f, centerX + cap / 2f, serif))
            path.addRect(
                Rect(
                    centerX - cap / 2f,
                    height - serif,
                    centerX + cap / 2f,
                    height
                )
            )
        }

        "crosshair" -> {
            // Example at 32x32 px and density 2: thickness max(2.4, 3.2) = 3.2 px and gap 3.84 px,
            // leaving the centre empty.
            val thickness = max(1.2f * density, min(width, height) * 0.1f)
            val gap = min(width, height) * 0.12f
            val centerX = width / 2f
            val centerY = height / 2f
            // The four arms each stop one gap short of the centre.
            path.addRect(
                Rect(
                    centerX - thickness / 2f,
                    0f,
                    centerX + thickness / 2f,
                    centerY - gap
                )
            )
            path.addRect(
                Rect(
                    centerX - thickness / 2f,
                    centerY + gap,
                    centerX + thickness / 2f,
                    height
                )
            )
            path.addRect(
                Rect(
                    0f,
                    centerY - thickness / 2f,
                    centerX - gap,
                    centerY + thickness / 2f
                )
            )
            path.addRect(
                Rect(
                    centerX + gap,
                    centerY - thickness / 2f,
                    width,
                    centerY + thickness / 2f
                )
            )
        }

        "closedHand", "openHand" -> {
            // The open hand is a rounded rectangle and the closed hand a smaller-looking oval.
            if (kind == "openHand") {
                path.addRoundRect(
                    RoundRect(
                        Rect(width * 0.18f, height * 0.12f, width * 0.82f, height * 0.88f),
                        CornerRadius(width * 0.22f, height * 0.22f)
                    )
                )
            } else {
                path.addOval(
                    Rect(width * 0.16f, height * 0.16f, width * 0.84f, height * 0.84f)
                )
            }
        }

        "pointingHand" ->
            cursorGlyphPolygon(
                path, width, height,
                0.28f to 0f,
                0.42f to 0f,
                0.48f to 0.42f,
                0.86f to 0.48f,
                0.78f to 0.92f,
                0.22f to 0.92f,
                0.18f to 0.52f
            )

        "notAllowed" -> {
            // The slash is an open two-point subpath, so the fill adds nothing for it and only the
            // black outline stroke makes it visible.
            path.addOval(Rect(width * 0.08f, height * 0.08f, width * 0.92f, height * 0.92f))
            path.moveTo(width * 0.2648f, height * 0.2648f)
            path.lineTo(width * 0.73520005f, height * 0.73520005f)
        }

        "resizeHorizontal", "resizeVertical" -> {
            if (kind == "resizeHorizontal") {
                val centerY = height / 2f
                // The shaft is an open line and so appears only through the stroke; each
                // arrowhead's tip sits at 8% from an edge.
                val head = width * 0.84f * 0.32f
                path.moveTo(width * 0.31519997f, centerY)
                path.lineTo(width * 0.6848f, centerY)
                // With direction -1 the head points outward to the left and its base extends back
                // toward the centre.
                cursorGlyphHead(path, width * 0.08f, centerY, -1f, 0f, head)
                cursorGlyphHead(path, width * 0.92f, centerY, 1f, 0f, head)
            } else {
                val centerX = width / 2f
                val head = height * 0.84f * 0.32f
                path.moveTo(centerX, height * 0.31519997f)
                path.lineTo(centerX, height * 0.6848f)
                cursorGlyphHead(path, centerX, height * 0.08f, 0f, -1f, head)
                cursorGlyphHead(path, centerX, height * 0.92f, 0f, 1f, head)
            }
        }

        "resizeDiagonal" -> {
            // The insets combine 8% of the box with 2 dp, so the diagonal shaft stays clear of the
            // corners.
            val inset = width * 0.08f + density * 2f
            val topY = height * 0.08f + density * 2f
            path.moveTo(inset, topY)
            path.lineTo(width - inset, height - topY)
            // The heads point outward along (-1,-1) and (1,1); cursorGlyphHead normalizes these
            // directions.
            val head = width * 0.84f * 0.28f
            cursorGlyphHead(path, inset, topY, -1f, -1f, head)
            cursorGlyphHead(path, width - inset, height - topY, 1f, 1f, head)
        }

        else ->
            cursorGlyphPolygon(
                path, width, height,
                0f to 0f,
                0.08f to 0.88f,
                0.36f to 0.68f,
                0.57f to 1f,
                0.78f to 0.86f,
                0.58f to 0.59f,
                1f to 0.55f
            )
    }
    return path
}

/**
 * Vertices are fractions of width and height; the first one starts a new subpath, and close joins
 * the last vertex back to it.
 */
private fun cursorGlyphPolygon(
    path: Path,
    width: Float,
    height: Float,
    vararg points: Pair<Float, Float>
) {
    points.forEachIndexed { index, point ->
        val x = point.first * width
        val y = point.second * height
        if (index == 0) path.moveTo(x, y) else path.lineTo(x, y)
    }
    path.close()
}

/**
 * Adds a closed triangular head with its tip at (x,y) pointing along the direction; the base lies
 * length behind the tip and spans 0.45*length to each side.
 */
private fun cursorGlyphHead(
    path: Path,
    x: Float,
    y: Float,
    directionX: Float,
    directionY: Float,
    length: Float
) {
    // The 0.001 floor prevents division by zero when the direction is (0,0).
    val magnitude = max(hypot(directionX.toDouble(), directionY.toDouble()).toFloat(), 0.001f)
    val unitX = directionX / magnitude
    val unitY = directionY / magnitude
    val side = length * 0.45f
    path.moveTo(x, y)
    // The side offset is along the perpendicular (-unitY, unitX); e.g. tip (100,50), direction
    // (1,0), length 20 gives base corners (80,59) then (80,41).
    path.lineTo(x - unitX * length - unitY * side, y - unitY * length + unitX * side)
    path.lineTo(x - unitX * length + unitY * side, y - unitY * length - unitX * side)
    path.close()
}
