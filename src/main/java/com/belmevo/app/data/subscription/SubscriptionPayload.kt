/*
 * Decodes a subscription JSON object into SubscriptionInfo and merges a partial refresh with a
 * cached copy. decode is strict: it rejects the whole payload when plan or status is missing or
 * blank, when a date key holds a non-string, or when an access, billing or billingRecords value is
 * present but fails its own checks. mergeCompact takes freshly decoded info plus the set of field
 * names the response actually carried, and keeps the cached values for the rest.
 */
package com.belmevo.app.data.subscription

import com.belmevo.app.data.model.SubscriptionAccess
import com.belmevo.app.data.model.SubscriptionInfo

import org.json.JSONObject

internal object SubscriptionPayload {
    fun decode(json: JSONObject): SubscriptionInfo? {
        val plan = (json.opt("plan") as? String)?.takeIf(String::isNotBlank) ?: return null
        val status = (json.opt("status") as? String)?.takeIf(String::isNotBlank) ?: return null
        // Only the type is checked: a string, an absent key or JSON null passes, while a number or
        // object rejects the payload.
        for (key in listOf("observedAt", "expiresAt")) {
            if (json.has(key) && !json.isNull(key) && json.opt(key) !is String) return null
        }
        val accessJson = json.optJSONObject("access")
        val access = accessJson?.let { value ->
            val state = value.opt("state") as? String ?: return null
            val accessPlan = value.opt("plan") as? String ?: return null
            // Access must agree with the top level: its plan must equal plan, and it may be active
            // only when isEntitled holds. For example, pro_yearly with status canceled must carry
            // state inactive.
            if (state !in setOf("active", "inactive") ||
                accessPlan != plan ||
                (state == "active") != HostedAIPlan.isEntitled(plan, status)
            ) return null
            SubscriptionAccess(state = state, plan = accessPlan, expiresAt = value.opt("expiresAt") as? String)
        }
        // A present access value that is not an object makes optJSONObject return null, and this
        // check rejects it instead of silently dropping it; the billing and billingRecords checks
        // below work the same way.
        if (json.has("access") && !json.isNull("access") && access == null) return null
        val billingJson = json.optJSONObject("billing")
        // The return inside let exits decode, not just the lambda, so an invalid billing object
        // rejects the payload.
        val billing = billingJson?.let { decodeBilling(it) ?: return null }
        if (json.has("billing") && !json.isNull("billing") && billing == null) return null
        val recordsJson = json.optJSONArray("billingRecords")
        val records = recordsJson?.let { array ->
            buildList {
                for (index in 0 until array.length()) {
                    // A single element that is not an object, or that fails decodeBilling, rejects
                    // the whole payload; an empty array gives an empty list.
                    add(decodeBilling(array.optJSONObject(index) ?: return null) ?: return null)
                }
            }
        }
        if (json.has("billingRecords") && !json.isNull("billingRecords") && records == null) return null
        return SubscriptionInfo(
            plan = plan,
            status = status,
            currentPeriodEnd = json.opt("currentPeriodEnd") as? String,
            cancelAtPeriodEnd = json.optBoolean("cancelAtPeriodEnd", false),
            source = json.opt("source") as? String,
            canSubscribe = json.opt("canSubscribe") as? Boolean,
            hasStripeSubscription = json.optBoolean("hasStripeSubscription", false),
            expiresAt = json.opt("expiresAt") as? String,
            observedAt = json.opt("observedAt") as? String,
            access = access,
            billing = billing,
            billingRecords = records,
        )
    }

    fun mergeCompact(
        fresh: SubscriptionInfo,
        cached: SubscriptionInfo?,
        fields: Set<String>,
    ): SubscriptionInfo {
        // When plan or status changed, the cached extras may describe a different subscription, so
        // fresh is returned unmerged.
        if (cached == null || cached.plan != fresh.plan || cached.status != fresh.status) return fresh
        // A field named in fields takes the fresh value even if it is null. For example, fields =
        // {"billing"} refreshes billing and copies every other field listed below from cached.
        fun <T> omitted(name: String, cachedValue: T, freshValue: T) =
            if (name in fields) freshValue else cachedValue
        return fresh.copy(
            currentPeriodEnd = omitted("currentPeriodEnd", cached.currentPeriodEnd, fresh.currentPeriodEnd),
            cancelAtPeriodEnd = omitted("cancelAtPeriodEnd", cached.cancelAtPeriodEnd, fresh.cancelAtPeriodEnd),
            source = omitted("source", cached.source, fresh.source),
            canSubscribe = omitted("canSubscribe", cached.canSubscribe, fresh.canSubscribe),
            hasStripeSubscription = omitted("hasStripeSubscription", cached.hasStripeSubscription, fresh.hasStripeSubscription),
            expiresAt = omitted("expiresAt", cached.expiresAt, fresh.expiresAt),
            observedAt = omitted("observedAt", cached.observedAt, fresh.observedAt),
            access = omitted("access", cached.access, fresh.access),
            billing = omitted("billing", cached.billing, fresh.billing),
            billingRecords = omitted("billingRecords", cached.billingRecords, fresh.billingRecords),
        )
    }
}
