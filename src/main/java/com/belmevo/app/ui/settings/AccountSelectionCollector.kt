/*
 * Adapts an account collector to take device selections, passing on only each selection's account
 * and dropping the rest.
 */
package com.belmevo.app.ui.settings

import com.belmevo.app.data.local.AgentWorkDeviceStore
import com.belmevo.app.data.subscription.SubscriptionAccount

import kotlinx.coroutines.flow.FlowCollector

class AccountSelectionCollector(
    private val collector: FlowCollector<SubscriptionAccount?>,
) : FlowCollector<AgentWorkDeviceStore.Selection> {
    override suspend fun emit(value: AgentWorkDeviceStore.Selection) = collector.emit(value.account)
}
