/*
 * Refresh is suspended on every call. State is reset only when the account differs from the stored
 * owner.
 */
package com.belmevo.app.ui.remote

import com.belmevo.app.data.subscription.SubscriptionAccount

private class OwnerChangeHandler(
    private val viewModel: RemoteHostListViewModel
) {
    suspend operator fun invoke(accountState: Pair<SubscriptionAccount, Boolean>) {
        val (account, _) = accountState
        viewModel.suspendRefresh()
        if (viewModel.owner == account) return
        viewModel.owner = account
        // Jobs are cancelled before their maps are cleared, because once cleared nothing else
        // holds them to cancel.
        viewModel.privacyJobs.values.forEach { it.cancel() }
        viewModel.privacyJobs.clear()
        viewModel.privacyDeadlines.values.forEach { it.cancel() }
        viewModel.privacyDeadlines.clear()
        viewModel.privacyOperations.clear()
        viewModel.observationAfter.clear()
        viewModel.selected.value = null
        viewModel.mutable.value = RemoteHostListState()
    }
}
