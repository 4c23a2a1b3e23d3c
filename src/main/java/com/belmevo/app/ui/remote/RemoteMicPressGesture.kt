package com.belmevo.app.ui.remote

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import java.util.concurrent.CancellationException

/**
 * Starts voice capture on press when the microphone is available, consumes all
 * pointer changes while any pointer stays down, then releases the capture.
 * A cancelled gesture cancels the capture instead.
 */
internal suspend fun AwaitPointerEventScope.awaitMicPress(
    onMic: () -> Unit,
    requestMicrophone: () -> Boolean,
    voice: RemoteVoiceInputCoordinator,
) {
    val down = awaitFirstDown(requireUnconsumed = false)
    down.consume()
    onMic()
    // Short-circuits, so begin() runs only if the microphone request returns true; onMic has
    // already run either way.
    val active = requestMicrophone() && voice.begin()
    try {
        do {
            val event = awaitPointerEvent()
            event.changes.forEach { it.consume() }
        } while (event.changes.any { it.pressed })
        if (active) voice.release()
    } catch (e: CancellationException) {
        if (active) voice.cancel()
        throw e
    }
}
