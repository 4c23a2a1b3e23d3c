/*
 * Disconnects the room link whenever an emitted account, null included, differs from the link's
 * owner, which is read under the link's lock.
 */
package com.belmevo.app.ui.remote

import com.belmevo.app.data.subscription.SubscriptionAccount

import kotlinx.coroutines.flow.FlowCollector

internal class AccountCollector(
    private val link: RemoteRoomLink,
) : FlowCollector<SubscriptionAccount?> {
    override suspend fun emit(
        value: SubscriptionAccount?,
    ) {
        val current =
            synchronized(link.lock) { link.owner == value }
        if (!current) link.disconnect()
    }
}
