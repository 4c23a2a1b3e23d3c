/*
 * Plays a one-time animated splash: a logo bitmap is revealed along a polyline, a full copy of the
 * logo fades over it, and a tagline with three cycling dots fades in before onFinished is called.
 * Four LaunchedEffect(Unit) coroutines start together on first composition and never wait on each
 * other, so each schedules its work with its own delay from that shared start. The drawing code
 * reads the Animatable values, so each animation frame redraws the canvases and re-applies the
 * alpha modifiers. The state lives in remember, so leaving composition cancels every coroutine and
 * resets the sequence.
 */
package com.belmevo.app.ui.splash

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathMeasure
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.res.imageResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.belmevo.app.R
import com.belmevo.app.util.L10n

/**
 * QuanemexSplashScreen — animated splash screen.
 *
 * Timing (total ≈ 2.7 s):
 *  0.00 – 1.70 s  logo path drawing (CubicBezierEasing(0.5, 0, 0.45, 1) over 1.7s)
 *  1.55 – 1.90 s  group "settle" (progressive reveal of real image)
 *  1.70 – 2.20 s  tagline + dots fade in
 *  2.20 – 2.70 s  hold, then call onFinished()
 */

// ── Path math ───────────────────────────────────────────────────────────────────

/** Native artwork canvas size. All points are expressed in this coordinate space. */
private const val LOGO_CANVAS = 512f

/** Logo path anchors, in artwork coordinates. */
private val LOGO_POINTS: List<Pair<Float, Float>> = listOf(
    66f to 410f,
    66f to 267f,
    66f to 159f,
    89f to 123f,
    132f to 100f,
    174f to 107f,
    199f to 137f,
    226f to 173f,
    252f to 212f,
    298f to 267f,
    338f to 323f,
    381f to 377f,
    416f to 408f,
    446f to 403f,
    444f to 320f,
    444f to 198f,
    435f to 145f,
    400f to 114f,
    374f to 104f,
    338f to 104f,
    312f to 128f,
    303f to 138f,
)

@Composable
fun QuanemexSplashScreen(onFinished: () -> Unit) {
    // Image asset — shared by both canvas layers
    val logoImage = ImageBitmap.imageResource(id = R.drawable.belmevo_logo)

    // Animation values
    val logoStrokeProgress = remember { Animatable(0f) }   // 0.0 -> 1.0
    // Alpha of the second canvas layer; it stays 0 until 1.55 s, so only the stroke-masked image
    // is visible before then.
    val groupSettleProgress = remember { Animatable(0f) }  // 0.0 -> 1.0
    // One value drives both the tagline and the dot row, so they fade together.
    val labelAlpha = remember { Animatable(0f) }           // 0.0 -> 1.0
    // Index of the highlighted dot; the modulo below keeps it in 0..2.
    var workingDotsIndex by remember { mutableIntStateOf(0) }

    // ── Animation sequence ──────────────────────────────────────────────────────
    LaunchedEffect(Unit) {
        // Logo path draws
        logoStrokeProgress.animateTo(
            targetValue = 1f,
            animationSpec = tween(
                durationMillis = 1700,
                easing = CubicBezierEasing(0.5f, 0f, 0.45f, 1f),
            ),
        )
    }
    // This coroutine runs alongside the stroke animation rather than after it, so the 1550 ms
    // delay is counted from the same start and the fade overlaps the last 150 ms of drawing.
    LaunchedEffect(Unit) {
        // Group settle — starts 0.15 s before drawing ends
        kotlinx.coroutines.delay(1550L)
        groupSettleProgress.animateTo(
            targetValue = 1f,
            animationSpec = tween(durationMillis = 350, easing = LinearEasing),
        )
    }
    LaunchedEffect(Unit) {
        // Tagline + dots fade in at 1.7 s
        kotlinx.coroutines.delay(1700L)
        // animateTo suspends until the 500 ms fade ends, so the hold delay starts at 2.2 s and
        // onFinished runs at about 2.7 s.
        labelAlpha.animateTo(
            targetValue = 1f,
            animationSpec = tween(durationMillis = 500, easing = LinearEasing),
        )
        // Hold 0.5 s then transition
        kotlinx.coroutines.delay(500L)
        // This runs once per entry into composition; if the screen leaves composition sooner, this
        // coroutine is cancelled and onFinished is not called.
        onFinished()
    }

    // Cycling dots — advance every 0.35 s
    LaunchedEffect(Unit) {
        // The loop ends only through cancellation of delay when the composable leaves composition.
        // With a 350 ms step, the highlight goes 0, 1, 2, 0, so each dot lights up once every 1.05
        // s.
        while (true) {
            kotlinx.coroutines.delay(350L)
            workingDotsIndex = (workingDotsIndex + 1) % 3
        }
    }

    // ── Layout ───────────────────────────────────────────────────────────────────
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White),
        contentAlignment = Alignment.Center,
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            // Logo mark — two canvas layers
            Box(
                modifier = Modifier.size(168.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                // Layer 1: image revealed progressively along the stroke path
                Canvas(modifier = Modifier.fillMaxSize()) {
                    // minDimension fits the square 512-unit artwork inside the canvas. In the 168
                    // dp box at density 2 (336 px), scale is 336 / 512 ≈ 0.656.
                    val cs = size.minDimension
                    val scale = cs / LOGO_CANVAS

                    // 92 artwork units become about 60 px at that scale. Round caps make the
                    // stroke reach half its width past both ends of the path.
                    val strokeWidth = 92f * scale
                    val cap = StrokeCap.Round
                    val join = StrokeJoin.Round

                    // Build full path from point list
                    val fullPath = Path().apply {
                        // Each anchor is multiplied by scale, so the path is built in canvas
                        // pixels and matches the scaled bitmap drawn below.
                        moveTo(LOGO_POINTS[0].first * scale, LOGO_POINTS[0].second * scale)
                        for (i in 1 until LOGO_POINTS.size) {
                            lineTo(LOGO_POINTS[i].first * scale, LOGO_POINTS[i].second * scale)
                        }
                    }

                    // Clip to animated progress using PathMeasure
                    val pathMeasure = PathMeasure()
                    // With forceClosed = false, the measured length leaves out any closing edge
                    // from the last anchor back to the first.
                    pathMeasure.setPath(fullPath, forceClosed = false)
                    val totalLen = pathMeasure.length
                    // At progress 0, clipLen is 0 and the segment is empty, so no image shows. At
                    // progress 1, the whole polyline is kept.
                    val clipLen = totalLen * logoStrokeProgress.value
                    val clippedPath = Path()
                    pathMeasure.getSegment(0f, clipLen, clippedPath, startWithMoveTo = true)

                    // The offscreen layer confines the DstIn blend to the image drawn inside it,
                    // so the mask cuts only the logo and not pixels beneath the canvas.
                    drawContext.canvas.saveLayer(Rect(Offset.Zero, size), Paint())

                    // The bitmap is stretched to the canvas size, which lines it up with the
                    // scaled path coordinates.
                    drawImage(
                        image = logoImage,
                        dstSize = IntSize(size.width.toInt(), size.height.toInt()),
                    )

                    // Show image only where the stroke has been drawn
                    drawPath(
                        path = clippedPath,
                        color = Color.Black,
                        style = Stroke(width = strokeWidth, cap = cap, join = join),
                        blendMode = BlendMode.DstIn,
                    )

                    // restore composites the masked layer onto the canvas; it must pair with the
                    // saveLayer above. In the DstIn path, only the stroke's coverage matters, not
                    // its black colour.
                    drawContext.canvas.restore()
                }

                // Layer 2: settle — full image fades in
                Canvas(
                    modifier = Modifier
                        .fillMaxSize()
                        .alpha(groupSettleProgress.value),
                ) {
                    // This layer is drawn over layer 1. Once its alpha reaches 1 at about 1.9 s,
                    // the full image hides the partial reveal, so the stroke mask no longer shows.
                    drawImage(
                        image = logoImage,
                        dstSize = IntSize(size.width.toInt(), size.height.toInt()),
                    )
                }
            }

            // Tagline — fades in
            Text(
                text = L10n.splashTagline,
                modifier = Modifier
                    .padding(top = 24.dp)
                    .alpha(labelAlpha.value),
                color = Color(0xFF212124),
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold,
            )

            // Cycling dots — same fade envelope
            Row(
                modifier = Modifier
                    .padding(top = 12.dp)
                    .alpha(labelAlpha.value),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The active dot is 8 dp at full opacity and the others are 6 dp at 40 %. Top
                // alignment keeps the tops level, so the size change shows at the bottom.
                repeat(3) { i ->
                    val active = workingDotsIndex == i
                    // clip comes before background, so the grey fill is cut to a circle.
                    Box(
                        modifier = Modifier
                            .size(if (active) 8.dp else 6.dp)
                            .clip(CircleShape)
                            .background(
                                Color.Gray.copy(alpha = if (active) 1f else 0.4f)
                            ),
                    )
                }
            }
        }
    }
}
