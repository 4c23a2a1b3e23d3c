/*
 * Handles one dictation-header press: it takes the first down even if already consumed, starts the
 * current action only when it is enabled and begin returns true, and swallows events until every
 * pointer lifts.
 */
package com.belmevo.app.ui.remote

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.State
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

internal suspend fun AwaitPointerEventScope.remoteDictationPress(
    haptics: HapticFeedback,
    current: State<RemoteDictationHeaderAction>
) {
    var admitted = false
    try {
        awaitFirstDown(requireUnconsumed = false).consume()
        // Only a press the current action accepts gets haptics and a matching release.
        admitted = current.value.enabled && current.value.begin()
        if (admitted) haptics.performHapticFeedback(HapticFeedbackType.TextHandleMove)
        while (true) {
            val event = awaitPointerEvent()
            event.changes.forEach { it.consume() }
            if (event.changes.none { it.pressed }) break
        }
    } finally {
        // Runs on lift and on cancellation alike, so an admitted press always gets exactly one
        // release.
        if (admitted) current.value.release()
    }
}
