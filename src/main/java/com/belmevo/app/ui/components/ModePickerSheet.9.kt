package com.belmevo.app.ui.components

import android.view.View
import androidx.compose.runtime.State
import com.belmevo.app.ui.cursor.CursorConnectionLightPolicy
import com.belmevo.app.ui.cursor.CursorConnectionPhase
import com.belmevo.app.util.Haptics

/** No-op action. */
private val modeListNoOp1: () -> Unit = {}

/** No-op action. */
private val modeListNoOp2: () -> Unit = {}

/** No-op action. */
private val modeListNoOp3: () -> Unit = {}

/**
 * Checks whether a mode can be picked, given the installed modes and each agent's availability
 * taken from the current presence snapshot.
 */
private fun modeListIsAvailable(
  installed: Set<String>,
  claudeLive: Boolean,
  claudeReady: Boolean,
  codexLive: Boolean,
  codexReady: Boolean,
  grokLive: Boolean,
  grokReady: Boolean,
  cursorPhase: CursorConnectionPhase,
  cursorReady: Boolean,
  presenceState: State<AgentPresenceView>,
  modeId: String,
): Boolean {
  // The cursor agent has no live flag of its own. Its connection phase is mapped to the picker dot
  // state and used in its place. The presence snapshot is read when this runs, so each call sees
  // the latest value.
  return ModePickerAvailabilityPolicy.isAvailable(
    modeId,
    installed,
    presenceState.value.available("claude", claudeLive, claudeReady),
    presenceState.value.available("codex", codexLive, codexReady),
    presenceState.value.available("grok", grokLive, grokReady),
    presenceState.value.available(
      "cursor",
      CursorConnectionLightPolicy.pickerDotOnline(cursorPhase),
      cursorReady,
    ),
  )
}

/** Plays haptic feedback, then selects the mode. */
private fun modeListHapticSelectDefinition(
  view: View,
  onSelect: (String) -> Unit,
  mode: ModeDefinition,
) {
  // Feedback plays before the callback, so it still fires if onSelect throws.
  Haptics.selection(view)
  onSelect(mode.id)
}

/**
 * Selects without haptic feedback, unlike the variant above.
 */
private fun modeListSelectDefinition(
  onSelect: (String) -> Unit,
  mode: ModeDefinition,
) {
  onSelect(mode.id)
}

private fun modeListHapticInvoke1(
  view: View,
  onRefresh: () -> Unit,
) {
  Haptics.selection(view)
  onRefresh()
}

private fun modeListHapticInvoke2(
  view: View,
  onAddInstruction: () -> Unit,
) {
  Haptics.selection(view)
  onAddInstruction()
}

private fun modeListHapticSelectDefinition2(
  view: View,
  onSelect: (String) -> Unit,
  mode: ModeDefinition,
) {
  Haptics.selection(view)
  onSelect(mode.id)
}

private fun modeListSelectDefinition2(
  onSelect: (String) -> Unit,
  mode: ModeDefinition,
) {
  onSelect(mode.id)
}

private fun modeListHapticInvoke3(
  view: View,
  onConnect: () -> Unit,
) {
  Haptics.selection(view)
  onConnect()
}

private fun modeListSelectClaude(onSelect: (String) -> Unit) {
  // The Claude mode id is "cc", not the "claude" key used for presence lookups, so the two must
  // not be merged.
  onSelect("cc")
}

private fun modeListHapticInvoke4(
  view: View,
  onConnect: () -> Unit,
) {
  Haptics.selection(view)
  onConnect()
}

private fun modeListSelectCodex(onSelect: (String) -> Unit) {
  onSelect("codex")
}

private fun modeListHapticInvoke5(
  view: View,
  onConnect: () -> Unit,
) {
  Haptics.selection(view)
  onConnect()
}

private fun modeListHapticInvoke6(
  view: View,
  onConnect: () -> Unit,
) {
  Haptics.selection(view)
  onConnect()
}

private fun modeListSelectCursor(onSelect: (String) -> Unit) {
  onSelect("cursor")
}
