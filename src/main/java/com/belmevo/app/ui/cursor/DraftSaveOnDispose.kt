package com.belmevo.app.ui.cursor

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap

/** Saves the composer text under [draftKey] when the effect is disposed. */
internal class DraftSaveOnDispose(
  private val drafts: SnapshotStateMap<List<String>, String>,
  private val draftKey: List<String>,
  private val text: MutableState<String>
) : DisposableEffectResult {
  override fun dispose() {
    // Writes even an empty text, so a cleared composer overwrites any older saved draft.
    drafts[draftKey] = text.value
  }
}
