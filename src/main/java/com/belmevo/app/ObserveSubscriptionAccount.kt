/*
 * Asks notificationPrompts to register its token, if needed, each time the account in the accounts
 * state changes.
 */
package com.belmevo.app

import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

internal suspend fun observeSubscriptionAccount(activity: MainActivity) {
    activity.accounts.state
        .map { it.account }
        .distinctUntilChanged()
        .collectLatest {
            activity.notificationPrompts.registerTokenIfNeeded()
        }
}
