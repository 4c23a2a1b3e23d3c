/*
 * Turns BillingUsage into a JSON string tagged with a user id and reads it back. encode writes
 * only non-null fields, so on decode an absent key means the value was null. decode returns null
 * on malformed text, on a different user id, or when any of monthlyPercent, windowPercent or
 * windowActive is absent.
 */
package com.belmevo.app.data.subscription

import com.belmevo.app.data.model.BillingUsage

import org.json.JSONObject

object HostedUsageCacheCodec {
    fun encode(userId: String, usage: BillingUsage): String {
        val json = JSONObject()
            .put("userId", userId)
        usage.updatedAt?.let { json.put("updatedAt", it) }
        usage.monthlyPercent?.let { json.put("monthlyPercent", it) }
        usage.monthlyResetAt?.let { json.put("monthlyResetAt", it) }
        usage.windowPercent?.let { json.put("windowPercent", it) }
        usage.windowStartedAt?.let { json.put("windowStartedAt", it) }
        usage.windowRefreshAt?.let { json.put("windowRefreshAt", it) }
        usage.windowActive?.let { json.put("windowActive", it) }
        return json.toString()
    }

    fun decode(raw: String, userId: String): BillingUsage? {
        val json = runCatching { JSONObject(raw) }.getOrNull() ?: return null
        // An entry written for a different user id is treated as if nothing were cached.
        if (json.optString("userId") != userId) return null
        // A non-numeric value also gives null; numbers are truncated by toInt, so 42.9 becomes 42.
        val monthlyPercent = when {
            !json.has("monthlyPercent") || json.isNull("monthlyPercent") -> null
            else -> (json.opt("monthlyPercent") as? Number)?.toInt()
        }
        val windowPercent = when {
            !json.has("windowPercent") || json.isNull("windowPercent") -> null
            else -> (json.opt("windowPercent") as? Number)?.toInt()
        }
        val windowActive = when {
            !json.has("windowActive") || json.isNull("windowActive") -> null
            else -> json.optBoolean("windowActive")
        }
        // Missing any of the three required values rejects the whole entry, which matches the
        // guard in HostedUsageCacheStore.save.
        if (monthlyPercent == null || windowPercent == null || windowActive == null) return null
        return BillingUsage(
            updatedAt = json.stringOrNull("updatedAt"),
            monthlyPercent = monthlyPercent,
            monthlyResetAt = json.stringOrNull("monthlyResetAt"),
            windowPercent = windowPercent,
            windowStartedAt = json.stringOrNull("windowStartedAt"),
            windowRefreshAt = json.stringOrNull("windowRefreshAt"),
            windowActive = windowActive,
        )
    }

    /**
     * isNull is true both for an absent key and for an explicit JSON null; any other value is
     * converted to text by optString.
     */
    private fun JSONObject.stringOrNull(name: String): String? =
        if (isNull(name)) null else optString(name)
}
