/*
 * Caches one media quota snapshot in a private preferences file, tagged with the user id it
 * belongs to. Both read and apply return early unless the account has a user id and equals the
 * account AccountSubscriptionStore currently holds, so an outdated account neither reads nor
 * writes numbers. All three methods synchronize on the instance.
 */
package com.belmevo.app.data.local

import android.content.Context

import com.belmevo.app.data.subscription.AccountSubscriptionStore
import com.belmevo.app.data.subscription.SubscriptionAccount

import dagger.hilt.android.qualifiers.ApplicationContext

import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class MediaQuotaStore @Inject constructor(
    @ApplicationContext context: Context,
    private val accounts: AccountSubscriptionStore,
) {
    data class Quota(val used: Long, val limit: Long, val count: Int, val degraded: Boolean)

    private val prefs = context.getSharedPreferences("media_quota", Context.MODE_PRIVATE)

    @Synchronized
    fun read(account: SubscriptionAccount): Quota? {
        val userId = account.userId
        if (userId == null || account != accounts.state.value.account) return null
        /**
         * Data saved for a different user id counts as absent.
         */
        if (prefs.getString("account", null) != userId) return null
        val used = prefs.getLong("used", -1)
        val limit = prefs.getLong("limit", 0)
        /**
         * A missing used value reads as -1 and a missing limit as 0, so either yields null; used 0
         * with limit 100 is valid.
         */
        if (used < 0 || limit <= 0) return null
        return Quota(
            used = used,
            limit = limit,
            count = prefs.getInt("count", 0),
            degraded = prefs.getBoolean("degraded", false),
        )
    }

    @Synchronized
    fun apply(account: SubscriptionAccount, quota: Quota) {
        val userId = account.userId
        if (userId == null || account != accounts.state.value.account) return
        // All five keys go into one editor, so the account tag and numbers are saved together.
        prefs.edit()
            .putString("account", userId)
            .putLong("used", quota.used)
            .putLong("limit", quota.limit)
            .putInt("count", quota.count)
            .putBoolean("degraded", quota.degraded)
            .apply()
    }

    @Synchronized
    fun clear() {
        prefs.edit().clear().apply()
    }
}
