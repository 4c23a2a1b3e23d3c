package com.belmevo.app.data.model

/**
 * Only the first four fields are required; the rest default to null or false.
 */
data class SubscriptionInfo(
    val plan: String,
    val status: String,
    val currentPeriodEnd: String?,
    val cancelAtPeriodEnd: Boolean,
    val source: String? = null,
    val canSubscribe: Boolean? = null,
    val hasStripeSubscription: Boolean = false,
    val expiresAt: String? = null,
    val observedAt: String? = null,
    val access: SubscriptionAccess? = null,
    val billing: SubscriptionBilling? = null,
    val billingRecords: List<SubscriptionBilling>? = null,
) {
    /**
     * Billing lifecycle records: a non-empty `billingRecords` list wins, then
     * the single `billing` record; otherwise one record is synthesized from the
     * legacy scalar fields, except for a free plan with no source, which yields
     * none.
     */
    val lifecycleRecords: List<SubscriptionBilling>
        get() {
            // An empty list counts as absent, so it never hides `billing` or the synthesized
            // record.
            billingRecords?.takeIf { it.isNotEmpty() }?.let { return it }
            billing?.let { return listOf(it) }
            if (plan == "free" && source == null) return emptyList()
            // Example: status "active" with cancelAtPeriodEnd gives state "canceling". Source
            // "iap" gives management "app_store", and any other non-stripe source gives "none".
            return listOf(
                SubscriptionBilling(
                    state = if (cancelAtPeriodEnd && status == "active") "canceling" else status,
                    plan = plan,
                    source = source,
                    management = when (source) {
                        "stripe" -> "stripe"
                        "iap" -> "app_store"
                        else -> "none"
                    },
                    expiresAt = expiresAt,
                    currentPeriodEnd = currentPeriodEnd,
                    cancelAtPeriodEnd = cancelAtPeriodEnd,
                ),
            )
        }

    /** Checkout is blocked when the current billing record or ANY lifecycle
     *  record blocks it. */
    val blocksCheckout: Boolean
        get() = billing?.blocksCheckout == true || lifecycleRecords.any { it.blocksCheckout }

    /** Effective access plan label: enforcement value, except an inactive
     *  snapshot falls back to the billing record's own plan. */
    val displayPlan: String
        get() = if (access?.state == "inactive") billing?.plan ?: plan else plan
}
