/*
 * Classifies hosted plan identifiers by whether they grant entitlement, whether they can be
 * offered at checkout, and what label they show, and also decodes a billing JSON object.
 * isEntitled needs both a known plan and a status of active or past_due, so a null
 * SubscriptionInfo, plan or status always yields false.
 */
package com.belmevo.app.data.subscription

import com.belmevo.app.data.model.SubscriptionBilling
import com.belmevo.app.data.model.SubscriptionInfo

import org.json.JSONObject

object HostedAIPlan {
    val knownHostedEntitlementPlans = setOf(
        "free_year",
        "kickstarter",
        "plus_monthly", "plus_yearly",
        "pro_monthly", "pro_yearly",
        "pro_plus_monthly", "pro_plus_yearly",
        "pro_5x_monthly", "pro_5x_yearly",
        "pro_20x_monthly", "pro_20x_yearly",
    )

    /**
     * Checkout leaves out the two promotional plans, which leaves the ten monthly and yearly
     * identifiers.
     */
    val checkoutPlans = knownHostedEntitlementPlans - setOf("kickstarter", "free_year")

    fun isEntitled(plan: String?, status: String?): Boolean =
        plan in knownHostedEntitlementPlans && status in setOf("active", "past_due")

    fun isEntitled(subscription: SubscriptionInfo?): Boolean =
        isEntitled(subscription?.plan, subscription?.status)

    /**
     * An unrecognised identifier falls back to the app name rather than failing, and "free" has a
     * label even though it is not an entitled plan.
     */
    fun displayName(plan: String): String = when (plan) {
        "free_year" -> "Free Year"
        "kickstarter" -> "Kickstarter"
        "plus_monthly", "plus_yearly" -> "Plus"
        "pro_monthly", "pro_yearly" -> "Plus"
        "pro_plus_monthly", "pro_plus_yearly" -> "Pro+"
        "pro_5x_monthly", "pro_5x_yearly" -> "Pro 5x"
        "pro_20x_monthly", "pro_20x_yearly" -> "Pro 20x"
        "free" -> "Free"
        else -> "Quanemex"
    }
}

/**
 * Returns null when state, management or cancelAtPeriodEnd is missing or has the wrong JSON type;
 * every other field just becomes null instead of rejecting the record.
 */
internal fun decodeBilling(json: JSONObject): SubscriptionBilling? {
    val state = json.opt("state") as? String ?: return null
    val plan = json.opt("plan") as? String
    val management = json.opt("management") as? String ?: return null
    val cancelAtPeriodEnd = json.opt("cancelAtPeriodEnd") as? Boolean ?: return null
    return SubscriptionBilling(
        state,
        plan,
        json.opt("source") as? String,
        management,
        json.opt("expiresAt") as? String,
        json.opt("currentPeriodEnd") as? String,
        cancelAtPeriodEnd,
        json.opt("issue") as? String,
    )
}
