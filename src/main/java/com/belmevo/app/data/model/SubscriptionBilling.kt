/*
 * Models billing status as raw strings and derives checkout, history and management flags from
 * them. The accepted values for each field are listed beside it, and blocksCheckout acts as the
 * gate, since isHistorical can only hold when it is false.
 */
package com.belmevo.app.data.model

import com.belmevo.app.data.subscription.HostedAIPlan

data class SubscriptionBilling(
    val state: String,              // none | active | canceling | expired | canceled | cancelled
    val plan: String?,              // free | a known hosted entitlement plan
    val source: String?,            // stripe | iap | manual
    val management: String,        // stripe | app_store | none
    val expiresAt: String?,
    val currentPeriodEnd: String?,
    val cancelAtPeriodEnd: Boolean,
    val issue: String? = null,     // disputed | dispute_lost
) {
    /**
     * True when a dispute issue is set, any field is outside its accepted values, or a state other
     * than none lacks a plan. For example, state active with a null plan blocks, and so does any
     * plan that is neither free nor listed by HostedAIPlan.
     */
    val blocksCheckout: Boolean
        get() = issue in setOf("disputed", "dispute_lost") ||
            state !in setOf("none", "active", "canceling", "expired", "canceled", "cancelled") ||
            management !in setOf("stripe", "app_store", "none") ||
            (source != null && source !in setOf("stripe", "iap", "manual")) ||
            (state != "none" && plan == null) ||
            plan != null && plan != "free" && plan !in HostedAIPlan.knownHostedEntitlementPlans

    /**
     * A disputed expired record is not historical, because blocksCheckout is true for it.
     */
    val isHistorical: Boolean
        get() = !blocksCheckout && state in setOf("expired", "canceled", "cancelled")

    /**
     * Management none gives false.
     */
    val canManage: Boolean
        get() = management in setOf("stripe", "app_store")
}
