/*
 * Ensures the room link is connected for one account; AccountSyncLoop launches this while the list
 * is visible.
 */
package com.belmevo.app.ui.remote

import com.belmevo.app.data.subscription.SubscriptionAccount

internal class RoomLinkConnector(
    private val viewModel: RemoteHostListViewModel,
    private val account: SubscriptionAccount
) {
    suspend operator fun invoke() = viewModel.roomLink.ensureConnected(account)
}
