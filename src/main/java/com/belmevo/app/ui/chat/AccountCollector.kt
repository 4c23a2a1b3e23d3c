/*
 * On every emitted subscription account, re-syncs the view model's rail account, roster and outbox
 * in a fixed order.
 */
package com.belmevo.app.ui.chat

import com.belmevo.app.data.subscription.SubscriptionAccount
import kotlinx.coroutines.flow.FlowCollector

internal class AccountCollector(
    private val viewModel: ChatViewModel
) : FlowCollector<SubscriptionAccount> {
    override suspend fun emit(account: SubscriptionAccount) {
        viewModel.noteRailAccount()
        // Applies the roster already held before asking for a refresh below.
        viewModel.applyRailRoster(viewModel.cloudApi.workDevices.railRoster.value)
        viewModel.refreshRailRoster(true)
        viewModel.sweepOutbox()
    }
}
