/*
 * Resets the preview view model on every emitted account, so the previous load is dropped and the
 * state returns to Loading.
 */
package com.belmevo.app.ui.codex

import com.belmevo.app.data.subscription.SubscriptionAccount
import kotlinx.coroutines.flow.FlowCollector

internal class AccountStateCollector(
    private val viewModel: CodexFilePreviewViewModel,
) : FlowCollector<SubscriptionAccount> {
    override suspend fun emit(account: SubscriptionAccount) {
        viewModel.loading?.cancel()
        viewModel.revision += 1
        viewModel.loadedKey = null
        // Runs on each emission, including a repeat of the same account; the one-shot object is
        // deleted before its reference is cleared.
        viewModel.oneShot?.delete()
        viewModel.oneShot = null
        viewModel._state.value = CodexFilePreviewState.Loading
    }
}
