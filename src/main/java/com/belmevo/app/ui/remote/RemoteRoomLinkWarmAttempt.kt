/*
 * Opens a signal socket for an account, then attaches it and installs a routed room on the link in
 * two separate locked steps. Each step re-checks that the ticket still equals the epoch, that the
 * owner is still this account and that the api still treats it as current. An attempt that fails
 * either check closes what it opened.
 */
package com.belmevo.app.ui.remote

import com.belmevo.app.data.subscription.SubscriptionAccount

import java.util.UUID

internal suspend fun RemoteRoomLink.warmAttempt(
    account: SubscriptionAccount,
    ticket: Long,
) {
    val credential = api.roomCredential(account)
    val requestId = UUID.randomUUID().toString()
    val request = api.signalRequest(credential.signalToken, requestId)
    val opened = RemoteNativeSignalSocket(request)
    // Only attach when this attempt is still the current one for the account.
    val attached =
        synchronized(lock) {
            if (epoch == ticket && owner == account && api.isCurrent(account)) {
                socket = opened
                true
            } else {
                false
            }
        }
    if (!attached) {
        opened.close()
        return
    }
    val first = opened.receive()
    // The first received message must support routing; otherwise the attempt throws
    // room_routing_unavailable.
    if (!RemoteSignalRoom.supportsRouting(first)) {
        throw RemoteWireException("room_routing_unavailable")
    }
    val nextRoom = RemoteSignalRoom(opened, scope)
    val installed =
        synchronized(lock) {
            if (epoch == ticket && owner == account && api.isCurrent(account)) {
                room = nextRoom
                roomId = RemoteSignalRoom.connectionId(first)
                true
            } else {
                false
            }
        }
    if (installed) nextRoom.start() else nextRoom.close()
}
