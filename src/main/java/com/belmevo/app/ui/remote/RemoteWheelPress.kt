/*
 * Runs one press-and-hold on a wheel control: touch down marks it pressed, plays haptic feedback
 * and steps once, then repeats the step on a timer until that pointer lifts.
 */
package com.belmevo.app.ui.remote

import android.os.SystemClock
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

internal suspend fun AwaitPointerEventScope.awaitWheelPress(
    haptic: HapticFeedback,
    pressed: MutableState<Boolean>,
    step: State<() -> Unit>
) {
    val down = awaitFirstDown()
    down.consume()
    pressed.value = true
    haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
    step.value.invoke()
    // While held, repeat the step: first after 160 ms, then every 55 ms.
    var repeatDeadline = SystemClock.uptimeMillis() + 160L
    try {
        while (true) {
            val event = withTimeoutOrNull(
                (repeatDeadline - SystemClock.uptimeMillis()).coerceAtLeast(1L)
            ) { awaitPointerEvent() }
            if (event == null) {
                step.value.invoke()
                // Advancing the deadline rather than resetting it from now keeps repeats on a
                // steady 55 ms cadence even when a step runs late.
                repeatDeadline += 55L
                continue
            }
            event.changes.forEach { it.consume() }
            // Only the original pointer's release ends the loop, and events from other pointers
            // are consumed but ignored.
            if (event.changes.none { it.id == down.id && it.pressed }) break
        }
    } finally {
        // Runs on cancellation too, so the pressed flag never stays set.
        pressed.value = false
    }
}
