/*
 * Forwards each device selection downstream as a pair of its account and its "codex" entry, which
 * is null when the selected map lacks that key.
 */
package com.belmevo.app.ui.codex

import com.belmevo.app.data.local.AgentWorkDeviceStore
import com.belmevo.app.data.model.AgentWorkContext
import com.belmevo.app.data.subscription.SubscriptionAccount
import kotlinx.coroutines.flow.FlowCollector

/** Maps each device selection to its account and Codex work context. */
internal class SelectionMapCollector<T>(
    private val downstream: FlowCollector<Pair<SubscriptionAccount, AgentWorkContext?>>,
) : FlowCollector<AgentWorkDeviceStore.Selection> {
    override suspend fun emit(value: AgentWorkDeviceStore.Selection) {
        // Each selection yields exactly one downstream emission, so repeated selections pass
        // through unchanged.
        downstream.emit(value.account to value.selected["codex"])
    }
}
