/*
 * Each emitted (account, work context) pair clears the bridge-changed flag and any session load
 * error, then adopts the current account's cached list.
 */
package com.belmevo.app.ui.cc

import com.belmevo.app.data.model.AgentWorkContext
import com.belmevo.app.data.subscription.SubscriptionAccount
import kotlinx.coroutines.flow.FlowCollector

/**
 * ViewModel 收集 account+work 变化的 FlowCollector。当前账号变化时按需重载 CC 列表缓存。
 */
internal class AccountChangeCollector(
    private val viewModel: CcConnectionViewModel,
) : FlowCollector<Pair<SubscriptionAccount, AgentWorkContext?>> {
    override suspend fun emit(value: Pair<SubscriptionAccount, AgentWorkContext?>) {
        viewModel.workBridgeChanged = false
        viewModel._sessionLoadError.value = null
        // The cache is adopted before the refresh, so an inactive page still shows the new
        // account's local list.
        viewModel.adoptCurrentAccountCache()
        // 只在 CC 页激活时刷新列表；否则仅采纳本地账号缓存。
        if (viewModel._active.value) viewModel.refreshSessions(selectDefaultIfNone = true)
    }
}
