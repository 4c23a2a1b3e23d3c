/*
 * Reloads pending sends for the pending account while it is still the API's current storage user,
 * and republishes streams. It then adopts the execution named by the selected session's first
 * receipt that has a canonical session id.
 */
package com.belmevo.app.ui.cursor

import kotlinx.coroutines.flow.FlowCollector

/** Reloads pending sends for the current account and adopts the execution named by the selected session's receipt. */
internal class PendingSendCollector(
    private val viewModel: CursorConnectionViewModel,
) : FlowCollector<Long> {
    override suspend fun emit(value: Long) {
        val account = viewModel.pendingAccount ?: return
        // A different current user skips the reload, leaving the old pending list untouched.
        if (viewModel.api.currentUserIdForStorage() != account) return
        viewModel.pendingSends = viewModel.store.loadPending(account)
        viewModel.publishStreams()
        val selectedId = viewModel._selected.value?.id ?: return
        val accepted = viewModel.pendingSends
            .firstOrNull { it.paperId == selectedId && it.receipt?.canonicalSessionId != null }
            ?: return
        val receipt = accepted.receipt ?: return
        viewModel._lastDeliveryState.value = receipt.state
        viewModel.adoptExecution(
            accepted.paperId,
            requireNotNull(receipt.canonicalSessionId),
            null,
        )
    }
}
