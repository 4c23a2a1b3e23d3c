/*
 * Turns a press and drag on the voice bar into one talk session. The press starts talking,
 * dragging upward picks the send, convert or cancel zone with haptic feedback on each change, and
 * lifting the finger ends the session with the final zone.
 */
package com.belmevo.app.ui.home

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.dp

import com.belmevo.app.voice.VoiceZone

internal class VoiceBarGestureHandler(
  private val onTalkStart: () -> Unit,
  private val onZoneChanged: (VoiceZone) -> Unit,
  private val haptics: HapticFeedback,
  private val onTalkEnd: (cancel: Boolean, text: Boolean) -> Unit,
) : PointerInputEventHandler {
  override suspend fun PointerInputScope.invoke() {
    val cancelPx = 120.dp.toPx()
    val convertPx = 60.dp.toPx()

    awaitEachGesture {
      val down = awaitFirstDown(requireUnconsumed = false)
      down.consume()
      onTalkStart()

      var zone = VoiceZone.SEND
      onZoneChanged(zone)

      while (true) {
        val event = awaitPointerEvent()
        val pointer = event.changes.firstOrNull { it.id == down.id }
        // Only the first finger is tracked; the session ends when it lifts or drops out of the
        // event.
        if (pointer == null || !pointer.pressed) break

        // 垂直方向上滑距离决定区域：越往上越依次进入转文字、取消
        val dy = pointer.position.y - down.position.y
        // Example: an 80 dp upward drag passes 60 dp but not 120 dp, giving CONVERT; downward
        // drags stay SEND.
        val nextZone =
          when {
            dy < -cancelPx -> VoiceZone.CANCEL
            dy < -convertPx -> VoiceZone.CONVERT
            else -> VoiceZone.SEND
          }
        if (nextZone != zone) {
          zone = nextZone
          onZoneChanged(zone)
          haptics.performHapticFeedback(HapticFeedbackType.LongPress)
        }
        pointer.consume()
      }

      // The indicator resets to SEND, but onTalkEnd still gets the zone held at release.
      onZoneChanged(VoiceZone.SEND)
      onTalkEnd(zone == VoiceZone.CANCEL, zone == VoiceZone.CONVERT)
    }
  }
}
