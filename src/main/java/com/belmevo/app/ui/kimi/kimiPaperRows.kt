/*
 * Builds paper rows either from the state's kap history and events or from its native history,
 * events and receipts, with local inputs in both cases.
 */
package com.belmevo.app.ui.kimi

import androidx.compose.runtime.State

internal suspend fun kimiPaperRows(
  state: State<KimiState>,
  awaitingApproval: Boolean,
): List<KimiPaperRow> {
  val rows =
    if (state.value.source == "kap") {
      KimiKAP.rows(
        state.value.kapHistory,
        state.value.kapEvents,
        state.value.localInputs,
      )
    } else {
      KimiNativePaper.rows(
        state.value.nativeHistory,
        state.value.events,
        state.value.localInputs,
        state.value.receipts,
      )
    }
  // While approval is pending, the rows pass through kimiRowsAwaitingApproval.
  return if (awaitingApproval) {
          kimiRowsAwaitingApproval(rows)
        } else {
          rows
        }
}
