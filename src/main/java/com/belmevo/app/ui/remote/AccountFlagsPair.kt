package com.belmevo.app.ui.remote

import com.belmevo.app.data.subscription.SubscriptionAccount

// Pairs the account with whether either flag is set.
private class AccountFlagsPair {
    /**
     * The second value is true when either entitled or premium is true.
     */
    suspend operator fun invoke(
        account: SubscriptionAccount,
        entitled: Boolean,
        premium: Boolean
    ): Pair<SubscriptionAccount, Boolean> = account to (entitled || premium)
}
