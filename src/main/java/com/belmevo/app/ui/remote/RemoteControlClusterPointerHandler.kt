/*
 * Feeds every pointer gesture into awaitMicPress, passing the mic callback, microphone request and
 * voice coordinator unchanged, so one handler serves repeated presses.
 */
package com.belmevo.app.ui.remote

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/** Runs the mic press gesture for each pointer gesture while the cluster is enabled. */
internal class RemoteControlClusterPointerHandler(
    private val enabled: Boolean,
    private val onMic: () -> Unit,
    private val requestMicrophone: () -> Boolean,
    private val voice: RemoteVoiceInputCoordinator,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // When disabled the handler returns at once, so no gestures are awaited or consumed.
        if (!enabled) return
        awaitEachGesture {
            awaitMicPress(
                onMic = onMic,
                requestMicrophone = requestMicrophone,
                voice = voice,
            )
        }
    }
}
