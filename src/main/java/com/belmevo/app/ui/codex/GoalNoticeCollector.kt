package com.belmevo.app.ui.codex

import kotlinx.coroutines.flow.FlowCollector

/**
 * Dismisses the goal progress notice once the collected text is no longer
 * the very notice text being shown.
 */
private class GoalNoticeCollector(
  private val model: CodexSessionViewModel,
) : FlowCollector<String?> {
  /**
   * Compares by reference, not text, so a different String instance with the same text still
   * clears the notice.
   */
  override suspend fun emit(value: String?) {
    if (value !== model.goalNoticeText) {
      model.goalNoticeText = null
      model._goalNoticeActive.value = false
    }
  }
}
