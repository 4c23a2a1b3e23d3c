/*
 * Draws a floating pill over a remote screen view, with an up step, a central drag handle and a
 * down step; the steps call onScroll with +20 or -20. Positions are handled in dp as the pill's
 * center and are clamped so the pill stays at least 8dp inside the visible area. A drag writes a
 * temporary live point that overrides the computed position. On release, the position is stored in
 * shared preferences as 0..1 fractions of the draggable range. If the stored fractions equal the
 * preference defaults (1, 0.45), a default position that depends on the layout is used instead.
 */
package com.belmevo.app.ui.remote

import android.content.Context

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.drag
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp

import com.belmevo.app.ui.icons.LucideIcons

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.roundToInt

@Composable
fun RemoteScrollWheel(
    enabled: Boolean,
    landscape: Boolean,
    screen: RemotePixelSize,
    metrics: RemoteChromeMetrics,
    coveredPixels: Double,
    onScroll: (Double) -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val preferences = remember(context) { context.getSharedPreferences("quanemex_remote", Context.MODE_PRIVATE) }
    val density = LocalDensity.current.density
    val haptic = LocalHapticFeedback.current
    val latestOnScroll by rememberUpdatedState(onScroll)
    // The stored values are read once per composition lifetime, and a non-finite stored float
    // falls back to the default.
    val savedX = remember { mutableDoubleStateOf(preferences.getFloat("quanemex_remote_scroll_wheel_x", 1f).toDouble().takeIf { it.isFinite() } ?: 1.0) }
    val savedY = remember { mutableDoubleStateOf(preferences.getFloat("quanemex_remote_scroll_wheel_y", 0.45f).toDouble().takeIf { it.isFinite() } ?: 0.45) }
    val screenWidth = screen.width / density
    // The visible height leaves out the covered pixels and is converted to dp. It is floored at
    // the pill's 148dp height, so the clamp ranges below stay non-negative. Example: 2400px minus
    // 800px covered, at density 2.5, gives 640dp.
    val screenHeight = max(148.0, (screen.height - coveredPixels) / density)
    // These are the pill's full width and height in dp, matching the 48x148dp size modifier.
    val wheelWidth = 24.0 + 24.0
    val wheelHeight = 74.0 + 74.0
    // Taking the max keeps the upper bound at or above the lower bound 8 + half the size, which
    // coerceIn requires. If the screen is too small, both bounds are equal and the pill pins
    // there.
    val defaultMaxX = max(8.0 + wheelWidth / 2.0, screenWidth - 8.0 - wheelWidth / 2.0)
    val defaultMaxY = max(8.0 + wheelHeight / 2.0, screenHeight - 8.0 - wheelHeight / 2.0)
    // Fractions equal to the defaults mean the layout default is used. A drag that ends at exactly
    // those fractions is treated the same way.
    val isDefaultSaved = abs(savedX.doubleValue - 1.0) < 0.0001 && abs(savedY.doubleValue - 0.45) < 0.0001
    // This is the width of the button group: tracks buttons, tracks-1 gaps and padding on both
    // sides. Example: button 56, tracks 3, spacing 8, padding 10 gives 168 + 16 + 20 = 204dp.
    val groupWidth = metrics.button * metrics.tracks.toDouble() + metrics.spacing * (metrics.tracks - 1).toDouble() + metrics.padding * 2.0
    // In landscape, the pill's center sits 8dp plus half its width to the left of a group placed
    // 10dp from the right edge.
    val landscapeX = screenWidth - 10.0 - groupWidth - 8.0 - wheelWidth / 2.0
    val initialX = if (isDefaultSaved) {
        (if (landscape) landscapeX else screenWidth / 2.0 + metrics.length(4) / 2.0 + 8.0 + wheelWidth / 2.0).coerceIn(8.0 + wheelWidth / 2.0, defaultMaxX)
    } else {
        // A stored fraction maps linearly onto the range. Example: a 400dp width gives bounds
        // 32..368, so a fraction of 0.5 places the center at 200.
        savedX.doubleValue.coerceIn(0.0, 1.0) * (defaultMaxX - (8.0 + wheelWidth / 2.0)) + (8.0 + wheelWidth / 2.0)
    }
    val initialY = if (isDefaultSaved) {
        (if (landscape) screenHeight / 2.0 else screenHeight - 10.0 - wheelHeight / 2.0).coerceIn(8.0 + wheelHeight / 2.0, defaultMaxY)
    } else {
        savedY.doubleValue.coerceIn(0.0, 1.0) * (defaultMaxY - (8.0 + wheelHeight / 2.0)) + (8.0 + wheelHeight / 2.0)
    }
    // This is non-null only while a drag is in progress.
    var live by remember { mutableStateOf<RemotePointerPoint?>(null) }
    var dragging by remember { mutableStateOf(false) }
    val point = live ?: RemotePointerPoint(initialX, initialY)
    val scale by animateFloatAsState(if (dragging) 1.06f else 1f, label = "wheel relocation")
    val wheelLabel = remoteCopy("Drag to move the wheel", "拖动挪开滚轮")

    Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        Column(
            modifier = Modifier
                .offset { IntOffset(((point.x - wheelWidth / 2.0) * density).roundToInt(), ((point.y - wheelHeight / 2.0) * density).roundToInt()) }
                .size(48.dp, 148.dp)
                .graphicsLayer { scaleX = scale; scaleY = scale }
                .background(Color(0xD92C2C2E), CircleShape)
                .border(1.dp, Color.White.copy(alpha = 0.16f), CircleShape)
                .alpha(if (enabled) 1f else 0.42f)
                .padding(vertical = 4.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            RemoteWheelStep(enabled, true) { latestOnScroll(20.0) }
            Box(
                Modifier
                    .size(44.dp, 52.dp)
                    .semantics { contentDescription = wheelLabel }
                    .pointerInput(enabled, screenWidth, screenHeight, initialX, initialY) {
                        // When disabled, the gesture handler ends at once, so the handle cannot be
                        // dragged.
                        if (!enabled) return@pointerInput
                        awaitEachGesture {
                            val down = awaitFirstDown(requireUnconsumed = false)
                            haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                            dragging = true
                            // Each drag starts from the computed position, which after an earlier
                            // drag already reflects the saved fractions.
                            var currentX = initialX
                            var currentY = initialY
                            live = RemotePointerPoint(currentX, currentY)
                            // drag returns when the pointer lifts or is cancelled. Each move adds
                            // its pixel delta converted to dp and then clamps it.
                            drag(down.id) { change ->
                                val delta = change.positionChange()
                                currentX = (currentX + delta.x / density).coerceIn(8.0 + wheelWidth / 2.0, defaultMaxX)
                                currentY = (currentY + delta.y / density).coerceIn(8.0 + wheelHeight / 2.0, defaultMaxY)
                                live = RemotePointerPoint(currentX, currentY)
                                change.consume()
                            }
                            // The position is stored as a fraction of the draggable range so it survives size changes.
                            val rangeX = defaultMaxX - (8.0 + wheelWidth / 2.0)
                            val rangeY = defaultMaxY - (8.0 + wheelHeight / 2.0)
                            // A zero range, on a screen no larger than the pill plus margins,
                            // stores 0 rather than dividing by zero.
                            val fractionX = if (rangeX > 0.0) ((currentX - (8.0 + wheelWidth / 2.0)) / rangeX).coerceIn(0.0, 1.0) else 0.0
                            val fractionY = if (rangeY > 0.0) ((currentY - (8.0 + wheelHeight / 2.0)) / rangeY).coerceIn(0.0, 1.0) else 0.0
                            // Updating these states recomputes initialX and initialY from the new
                            // fractions. The pill therefore stays where it was dropped once live
                            // is cleared.
                            savedX.doubleValue = fractionX
                            savedY.doubleValue = fractionY
                            // apply writes to disk asynchronously and does not block the gesture
                            // coroutine.
                            preferences.edit()
                                .putFloat("quanemex_remote_scroll_wheel_x", fractionX.toFloat())
                                .putFloat("quanemex_remote_scroll_wheel_y", fractionY.toFloat())
                                .apply()
                            // live is cleared only after the saved fractions are updated, so the
                            // drawn position has a value to fall back on.
                            live = null
                            dragging = false
                        }
                    },
                contentAlignment = Alignment.Center,
            ) {
                Icon(LucideIcons.Move, contentDescription = null, modifier = Modifier.size(15.dp), tint = Color.White.copy(alpha = 0.9f))
            }
            RemoteWheelStep(enabled, false) { latestOnScroll(-20.0) }
        }
    }
}

/**
 * Draws a 44dp round step button. A press highlights it, shrinks it to 88% and gives haptic
 * feedback. onStep runs only if the pointer is released; a cancelled or consumed gesture does not
 * fire it.
 */
@Composable
private fun RemoteWheelStep(enabled: Boolean, up: Boolean, onStep: () -> Unit) {
    val latestOnStep by rememberUpdatedState(onStep)
    val haptic = LocalHapticFeedback.current
    var active by remember { mutableStateOf(false) }
    val scale by animateFloatAsState(if (active) 0.88f else 1f, label = "wheel press")
    val label = if (up) remoteCopy("Scroll Up", "向上滚动") else remoteCopy("Scroll Down", "向下滚动")
    Box(
        Modifier
            .size(44.dp)
            .graphicsLayer { scaleX = scale; scaleY = scale }
            .background(Color.White.copy(alpha = if (active) 0.22f else 0f), CircleShape)
            .semantics {
                contentDescription = label
                // The accessibility click runs the step only when enabled and returns enabled, so
                // a disabled button reports the action as not handled.
                onClick { if (enabled) latestOnStep(); enabled }
            }
            .pointerInput(enabled) {
                if (!enabled) return@pointerInput
                awaitEachGesture {
                    awaitFirstDown(requireUnconsumed = false)
                    active = true
                    haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                    // waitForUpOrCancellation returns null on cancellation, including when the
                    // pointer leaves the bounds, so the press is dropped in that case.
                    if (waitForUpOrCancellation() != null) latestOnStep()
                    // The highlight is cleared whether or not the step fired.
                    active = false
                }
            },
        contentAlignment = Alignment.Center,
    ) { Icon(if (up) LucideIcons.ChevronUp else LucideIcons.ChevronDown, contentDescription = null, modifier = Modifier.size(14.dp), tint = Color.White) }
}
