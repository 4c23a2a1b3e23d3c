/*
 * Immutable snapshot of one account's subscription facts, with flags derived on every read from
 * the plan and status strings. isEntitled delegates to HostedAIPlan, and canSubscribe builds on
 * both isEntitled and isConfirmedFree.
 */
package com.belmevo.app.data.subscription

import com.belmevo.app.data.model.BillingUsage
import com.belmevo.app.data.model.SubscriptionInfo

data class AccountSubscriptionState(
    val account: SubscriptionAccount = SubscriptionAccount(),
    val phase: String = "unknown",
    val subscription: SubscriptionInfo? = null,
    val usage: BillingUsage? = null
) {
    val isEntitled: Boolean
        get() = HostedAIPlan.isEntitled(subscription)

    fun locksCloudComposer(serverReadOnly: Boolean): Boolean =
        serverReadOnly && !isEntitled

    /**
     * False while phase is "loading" or "error", even if a free subscription was fetched earlier.
     */
    val isConfirmedFree: Boolean
        get() = account.userId != null &&
            phase == "confirmed" &&
            subscription?.let {
                it.plan == "free" && it.status in setOf("none", "inactive")
            } == true

    val canSubscribe: Boolean
        get() = account.userId != null &&
            phase == "confirmed" &&
            subscription?.let {
                !isEntitled &&
                !it.blocksCheckout &&
                (it.plan == "free" || it.plan == "trial" || it.plan in HostedAIPlan.knownHostedEntitlementPlans) &&
                it.status in setOf(
                    "none",
                    "expired",
                    "canceled",
                    "cancelled",
                    "inactive",
                    "active"
                ) &&
                it.canSubscribe != false &&
                (it.billing != null ||
                    (isConfirmedFree && !it.hasStripeSubscription && it.source != "iap"))
            } == true
}
