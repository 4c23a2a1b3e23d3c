/*
 * A cold flow: each collect starts a fresh collection of the selection source and passes every
 * selection downstream as an (account, cc work context) pair.
 */
package com.belmevo.app.ui.cc

import com.belmevo.app.data.local.AgentWorkDeviceStore
import com.belmevo.app.data.model.AgentWorkContext
import com.belmevo.app.data.subscription.SubscriptionAccount
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * 把 [Flow] 收口为 (Account, Work) 对，供副作用收集使用。
 */
class PairMappedFlow(
    private val source: Flow<AgentWorkDeviceStore.Selection>,
) : Flow<Pair<SubscriptionAccount, AgentWorkContext?>> {
    override suspend fun collect(collector: FlowCollector<Pair<SubscriptionAccount, AgentWorkContext?>>) {
        source.collect(SelectionPairCollector(collector))
    }
}
