package com.belmevo.app.ui.remote

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.belmevo.app.data.subscription.AccountSubscriptionState

// Closes the host panel once the current account no longer matches the targeted one.
internal class MobilePrivacyHostLaunch(
    private val targetAccount: MutableState<String>,
    private val account: State<AccountSubscriptionState>,
    private val model: RemoteHostListViewModel,
    private val presented: MutableState<Boolean>,
) {
    fun run() {
        // Both states are read at call time, so an account switch after the target was recorded is
        // still caught.
        if (targetAccount.value != account.value.account.userId) {
            presented.value = false
            model.dismissPrivacyNotices()
        }
    }
}
