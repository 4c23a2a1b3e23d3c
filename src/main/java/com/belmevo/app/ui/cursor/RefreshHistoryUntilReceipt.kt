package com.belmevo.app.ui.cursor

import kotlinx.coroutines.delay

/** Requests a history refresh, then polls the history tail until a receipt arrives or the stream changes. */
internal suspend fun refreshHistoryUntilReceipt(
    viewModel: CursorConnectionViewModel,
    session: CursorSession,
    requestId: String,
    generation: Long,
    account: String
): Boolean {
    viewModel.api.refreshCursorHistory(session.id, requestId = requestId)
    while (true) {
        // A receipt is checked before the stream test, so an arrived receipt wins over a later
        // stream change.
        viewModel.historyReceipt?.let { return it }
        if (
            generation != viewModel.streamGeneration ||
            viewModel.api.currentUserIdForStorage() != account
        ) return false
        viewModel.fetchHistoryTail(session, true)
        // No pause when the fetch produced a receipt, since the next pass returns it.
        if (viewModel.historyReceipt == null) delay(400)
    }
}
