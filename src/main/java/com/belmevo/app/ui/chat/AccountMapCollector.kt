package com.belmevo.app.ui.chat

import com.belmevo.app.data.subscription.AccountSubscriptionState
import com.belmevo.app.data.subscription.SubscriptionAccount
import kotlinx.coroutines.flow.FlowCollector

// Maps each subscription state to its account and forwards it downstream.
class AccountMapCollector<T>(
    private val unsafeFlow: FlowCollector<SubscriptionAccount>
) : FlowCollector<T> {
    /**
     * Throws ClassCastException if a value is not an AccountSubscriptionState, because T is not
     * checked.
     */
    override suspend fun emit(value: T) {
        unsafeFlow.emit(
            (value as AccountSubscriptionState).account
        )
    }
}
