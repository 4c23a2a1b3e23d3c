package com.belmevo.app.data.subscription

import com.belmevo.app.data.model.BillingUsage

import org.json.JSONObject

object BillingUsagePayload {
    // Accept only the complete current telemetry contract. A future or
    // partial response must not coerce to a real-looking zero usage.
    fun decode(json: JSONObject): BillingUsage? {
        // A missing section rejects the whole payload rather than reporting half of it.
        val monthly = json.optJSONObject("monthly") ?: return null
        val window = json.optJSONObject("window") ?: return null
        val monthlyPercent = monthly.intOrNull("usagePercent") ?: return null
        val windowPercent = window.intOrNull("usagePercent") ?: return null
        // optBoolean returns false for a missing key, so presence is checked first.
        if (!window.has("active") || window.isNull("active")) return null
        return BillingUsage(
            updatedAt = json.textOrNull("updatedAt"),
            monthlyPercent = monthlyPercent,
            monthlyResetAt = monthly.textOrNull("resetAt"),
            windowPercent = windowPercent,
            windowStartedAt = window.textOrNull("startedAt"),
            windowRefreshAt = window.textOrNull("refreshAt"),
            windowActive = window.optBoolean("active")
        )
    }

    // Absent, explicit JSON null, and non-numeric values yield null;
    // fractional numbers are truncated to an Int.
    private fun JSONObject.intOrNull(key: String): Int? {
        if (!has(key) || isNull(key)) return null
        // A quoted number such as "42" stays a String and yields null.
        return (opt(key) as? Number)?.toInt()
    }
    /**
     * Empty text counts as absent. Non-string values come back as their text form.
     */
    private fun JSONObject.textOrNull(key: String): String? {
        if (!has(key) || isNull(key)) return null
        val value = optString(key)
        return value.takeIf { it.isNotEmpty() }
    }
}
