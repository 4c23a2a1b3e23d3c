package com.belmevo.app.ui.codex

import com.belmevo.app.data.model.AgentWorkContext
import com.belmevo.app.data.subscription.SubscriptionAccount
import kotlinx.coroutines.flow.FlowCollector

/**
 * On an account/work-context change, clears the work-bridge flag and the load error,
 * adopts the account's cached sessions, and refreshes when active.
 */
internal class AccountWorkCollector<T>(
    private val viewModel: CodexConnectionViewModel,
) : FlowCollector<Pair<SubscriptionAccount, AgentWorkContext?>> {
    /**
     * Runs on every account or work-context change, including the first emission.
     */
    override suspend fun emit(value: Pair<SubscriptionAccount, AgentWorkContext?>) {
        viewModel.workBridgeChanged = false
        // Clears the previous account's load error so it is not shown against the new one.
        viewModel._sessionLoadError.value = null
        viewModel.adoptCurrentAccountCache()
        // While inactive, only the adopted cache is shown; the refresh happens once this engine
        // becomes active.
        if (viewModel._active.value) viewModel.refreshSessions(true)
    }
}
