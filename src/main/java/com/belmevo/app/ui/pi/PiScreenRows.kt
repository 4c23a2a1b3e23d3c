/*
 * Builds the Pi screen rows from the messages and the current state's events, and passes them
 * through awaitingApproval only when awaiting is true.
 */
package com.belmevo.app.ui.pi

import androidx.compose.runtime.State

import org.json.JSONObject

internal fun piScreenRows(
    messages: List<JSONObject>,
    state: State<PiState>,
    awaiting: Boolean
): List<PiPaperRow> {
    val rows = PiPaper.rows(messages, state.value.events)
    return if (awaiting) PiPaper.awaitingApproval(rows) else rows
}
