/*
 * Keeps data fresh for an account whose flag is true and whose userId is set. It connects the room
 * link concurrently while the list is visible, loads once, then reloads silently every five
 * seconds.
 */
package com.belmevo.app.ui.remote

import com.belmevo.app.data.subscription.SubscriptionAccount

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

private class AccountSyncLoop(
    private val viewModel: RemoteHostListViewModel,
    private val scope: CoroutineScope
) {
    suspend operator fun invoke(accountState: Pair<SubscriptionAccount, Boolean>) {
        val (account, entitled) = accountState
        if (!entitled || account.userId == null) return
        if (viewModel.visible.value) scope.launch { RoomLinkConnector(viewModel, account)() }
        viewModel.load()
        // Checked before each wait, so an inactive scope ends the loop without another five-second
        // delay.
        if (!scope.isActive) return
        delay(5000L)
        // Poll until the scope is cancelled.
        while (true) {
            viewModel.load(silently = true)
            if (!scope.isActive) return
            delay(5000L)
        }
    }
}
