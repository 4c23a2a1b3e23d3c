package com.belmevo.app.ui.connectedapps

import com.belmevo.app.data.subscription.SubscriptionAccount
import kotlinx.coroutines.delay

internal class ExpiryScheduler(
    private val pending: ConnectedAppsPendingAuthorization,
    private val store: ConnectedAppsStore,
    private val owner: SubscriptionAccount,
    private val token: Long,
) {
    // Cancels the pending authorization once it expires, if it is still the current one.
    suspend fun run() {
        // An authorization already expired (expiresAt 1000, now 1500) still waits 1 ms.
        val delayMs = (pending.expiresAt - store.now()).coerceAtLeast(1L)
        delay(delayMs)
        // Skips if the owner or token no longer match after the delay.
        if (store.valid(owner, token)) {
            if (store.state.value.pending == pending) {
                store.cancelAuthorization("apps_oauth_expired")
            }
        }
    }
}
