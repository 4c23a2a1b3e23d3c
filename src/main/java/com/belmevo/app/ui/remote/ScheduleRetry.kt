package com.belmevo.app.ui.remote

import com.belmevo.app.data.subscription.SubscriptionAccount
import kotlinx.coroutines.delay

// Retries the host list load with growing delays; shows the message once all attempts fail.
internal suspend fun RemoteHostListViewModel.scheduleRetry(
    generation: Long,
    account: SubscriptionAccount,
    message: String,
) {
    // Three attempts, at 2 s, 8 s and 20 s after the call.
    for (delayMs in listOf(2_000L, 6_000L, 12_000L)) {
        delay(delayMs)
        // A newer generation, changed account or no observer ends retrying without a message.
        if (generation != retryGeneration || account != accounts.state.value.account || !observing()) return
        if (load(true, true)) return
    }
    if (generation == retryGeneration && account == accounts.state.value.account) {
        mutable.value = mutable.value.copy(error = message)
        retryJob = null
    }
}
