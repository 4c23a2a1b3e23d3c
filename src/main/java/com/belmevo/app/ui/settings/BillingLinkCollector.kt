/*
 * Opens each billing link from a flow in an external viewer through ACTION_VIEW, only when its
 * account matches the account in the view model's current state.
 */
package com.belmevo.app.ui.settings

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.belmevo.app.data.subscription.AccountSubscriptionState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

class BillingLinkCollector(
    private val viewModel: SubscriptionLifecycleViewModel,
    private val scope: CoroutineScope,
    private val context: Context,
) : FlowCollector<SubscriptionBillingLink> {
    override suspend fun emit(value: SubscriptionBillingLink) {
        // Links issued for an account that is no longer the current one are dropped.
        if (value.account != (viewModel.state.value as AccountSubscriptionState).account) return
        // Parsing and launching run inside runCatching, so a failed launch sets the view model's
        // failure flag instead of throwing out of emit.
        runCatching {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(value.url)))
        }.onFailure { viewModel.failure.value = true }
    }
}
