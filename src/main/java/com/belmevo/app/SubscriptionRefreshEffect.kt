/*
 * Suspending effect that keeps activity.subscriptions fresh by calling refresh() on a fixed delay
 * tied to the owner's lifecycle.
 */
package com.belmevo.app

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

internal class SubscriptionRefreshEffect(
    private val lifecycleOwner: LifecycleOwner,
    private val activity: MainActivity,
) : suspend (CoroutineScope) -> Unit {
    /**
     * Suspends until the owner is destroyed, because repeatOnLifecycle only returns at that point.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        // Refreshes subscriptions every 30 seconds while the owner is resumed.
        lifecycleOwner.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            // Leaving RESUMED cancels this loop, typically during the delay; the next resume
            // restarts it with an immediate refresh.
            while (true) {
                activity.subscriptions.refresh()
                delay(30_000L)
            }
        }
    }
}
