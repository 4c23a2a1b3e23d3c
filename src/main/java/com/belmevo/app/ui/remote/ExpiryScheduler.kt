/*
 * Bumps statusRevision at each deadline, so the state changes while the same account and received
 * status stay current.
 */
package com.belmevo.app.ui.remote

import com.belmevo.app.data.subscription.SubscriptionAccount

import kotlinx.coroutines.delay

private class ExpiryScheduler(
    private val deadlines: List<Long>,
    private val viewModel: RemoteHostListViewModel,
    private val account: SubscriptionAccount,
    private val receivedAt: Long
) {
    suspend operator fun invoke() {
        for (deadline in deadlines) {
            // Past deadlines wait zero. For example, a deadline 1500 ms ahead waits 1500 ms.
            delay((deadline - System.currentTimeMillis()).coerceAtLeast(0))
            // A changed account or newer status stops all remaining deadlines.
            if (viewModel.accounts.state.value.account != account) return
            if (viewModel.mutable.value.statusReceivedAt != receivedAt) return
            viewModel.mutable.value = viewModel.mutable.value.copy(statusRevision = viewModel.mutable.value.statusRevision + 1)
        }
    }
}
