/*
 * Pairs a URL with its account, letting BillingLinkCollector drop links issued for another
 * account.
 */
package com.belmevo.app.ui.settings

import com.belmevo.app.data.subscription.SubscriptionAccount

data class SubscriptionBillingLink(
    val account: SubscriptionAccount,
    val url: String,
)
