/*
 * Each selection becomes its account paired with its selected["cc"] entry, and the pair is emitted
 * directly downstream. Upstream therefore waits until downstream has handled each pair.
 */
package com.belmevo.app.ui.cc

import com.belmevo.app.data.local.AgentWorkDeviceStore
import com.belmevo.app.data.model.AgentWorkContext
import com.belmevo.app.data.subscription.SubscriptionAccount
import kotlinx.coroutines.flow.FlowCollector

/**
 * SelectionPairCollector —— 把来自 AgentWorkDeviceStore 的 Selection 投影成业务层 (Account, Work) 对。
 */
class SelectionPairCollector(
    private val downstream: FlowCollector<Pair<SubscriptionAccount, AgentWorkContext?>>,
) : FlowCollector<AgentWorkDeviceStore.Selection> {
    override suspend fun emit(value: AgentWorkDeviceStore.Selection) {
        downstream.emit(value.account to value.selected["cc"])
    }
}
