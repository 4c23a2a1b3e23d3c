/*
 * Runs one press gesture on the remote's scroll wheel. After the first down is consumed, the loop
 * waits up to 320 ms for events and switches into relocating mode when that time passes or the
 * pointer moves 14 units after dividing by density. While relocating, each move writes a clamped
 * position into live, which the caller shares. A release during relocating turns that point into
 * fractions of the allowed ranges, keeps them in storedX and storedY and writes them to prefs.
 */
package com.belmevo.app.ui.remote

import android.content.SharedPreferences
import android.os.SystemClock
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import kotlin.math.abs
import kotlin.math.max

/** Moves the wheel after a long press or a drag past a small threshold and stores its relative position on release. */
internal suspend fun AwaitPointerEventScope.trackRemoteWheelDrag(
    haptic: HapticFeedback,
    density: Float,
    x: Double,
    minX: Double,
    maxX: Double,
    y: Double,
    minY: Double,
    maxY: Double,
    relocating: MutableState<Boolean>,
    live: MutableState<RemotePointerPoint?>,
    prefs: SharedPreferences,
    storedX: MutableDoubleState,
    storedY: MutableDoubleState
) {
    val wheel = awaitFirstDown()
    wheel.consume()
    var released = false
    val startedAt = SystemClock.uptimeMillis()
    try {
        while (true) {
            // Time left before a held press alone starts relocating; it goes negative once 320 ms
            // have passed.
            val remaining = 320L - (SystemClock.uptimeMillis() - startedAt)
            val event = if (!relocating.value && remaining > 0L) {
                withTimeoutOrNull(remaining) { awaitPointerEvent() }
            } else {
                awaitPointerEvent()
            }
            // Null only when the timeout ran out with no event, so a still press becomes a long
            // press.
            if (event == null) {
                relocating.value = true
                haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                continue
            }
            // If the first pointer is missing from the event, the loop ends without released, so
            // nothing is saved.
            val change = event.changes.firstOrNull { it.id == wheel.id } ?: break
            if (!change.pressed) {
                released = true
                break
            }
            val currentLive = live.value
            val base = if (currentLive != null) {
                Offset((currentLive.x - x).toFloat(), (currentLive.y - y).toFloat())
            } else {
                Offset.Zero
            }
            // Pointer travel since the first down, divided by density, plus the wheel's current
            // offset from (x, y) taken from live.
            val delta = ((change.position - wheel.position) / density) + base
            // The remaining check lets a press that keeps sending events still switch modes after
            // 320 ms.
            if (!relocating.value && (max(abs(delta.x), abs(delta.y)) >= 14f || remaining <= 0L)) {
                relocating.value = true
                haptic.performHapticFeedback(HapticFeedbackType.LongPress)
            }
            if (relocating.value) {
                live.value = RemotePointerPoint(
                    x = (x + delta.x).coerceIn(minX, maxX),
                    y = (y + delta.y).coerceIn(minY, maxY)
                )
            }
            change.consume()
        }
    } finally {
        if (released && relocating.value) {
            // Stores fractions of each range: minX 0, maxX 200 and point.x 50 give 0.25, while an
            // empty range falls back to 1.0 for x and 0.45 for y.
            live.value?.let { point ->
                storedX.doubleValue = if (maxX > minX) (point.x - minX) / (maxX - minX) else 1.0
                storedY.doubleValue = if (maxY > minY) (point.y - minY) / (maxY - minY) else 0.45
                prefs.edit()
                    .putFloat("quanemex_remote_scroll_wheel_x", storedX.doubleValue.toFloat())
                    .putFloat("quanemex_remote_scroll_wheel_y", storedY.doubleValue.toFloat())
                    .apply()
            }
        }
        // Runs after a break or cancellation as well, so the next gesture starts with neither the
        // flag set nor a live point.
        relocating.value = false
        live.value = null
    }
}
