/*
 * Reads the cached snapshot and pending authorization for an account from the store's persistence,
 * returning them as a pair.
 */
package com.belmevo.app.ui.connectedapps

import com.belmevo.app.data.subscription.SubscriptionAccount

internal class CachedConnectedApps(
    private val account: SubscriptionAccount,
    private val store: ConnectedAppsStore,
) {
    // Any failure while reading the cache yields an empty pair.
    suspend fun load(): Pair<ConnectedAppsSnapshot?, ConnectedAppsPendingAuthorization?> =
        runCatching {
            val userId = account.userId
            // With no user id, the persistence is cleared and both values come back null.
            if (userId == null) {
                store.persistence.clear()
                null to null
            } else {
                // The snapshot is read before pending; if either read throws, both are dropped.
                store.persistence.snapshot(userId) to
                    store.persistence.pending(userId)
            }
        }.getOrDefault(null to null)
}
