/*
 * Keeps at most one cached BillingUsage in private SharedPreferences under a single key, so a save
 * for one user replaces the entry of any other user. load returns null when the stored entry
 * belongs to someone else. save quietly skips usage lacking the three values decode requires, so
 * the previous entry stays, and apply writes in the background.
 */
package com.belmevo.app.data.subscription

import android.content.Context

import com.belmevo.app.data.model.BillingUsage

object HostedUsageCacheStore {
    private const val PREFS = "quanemex_hosted_usage"
    private const val KEY = "quanemex_cached_hosted_usage"

    fun save(context: Context, userId: String, usage: BillingUsage) {
        if (usage.monthlyPercent == null || usage.windowPercent == null || usage.windowActive == null) return
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY, HostedUsageCacheCodec.encode(userId, usage))
            .apply()
    }

    fun load(context: Context, userId: String): BillingUsage? {
        val raw = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, null)
            ?: return null
        return HostedUsageCacheCodec.decode(raw, userId)
    }

    fun clear(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(KEY).apply()
    }
}
